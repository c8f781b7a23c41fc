package com.selladex.dlc_manager.client.rcon

/**
 * The buttons of the RCON common-commands screen, in layout order. A separator starts a titled row
 * of its own and carries no command. Nothing here stops or restarts the server, since a button
 * runs its command without asking.
 */
object DlcRconQuickCommandCatalog {

    /**
     * For a separator, only labelKey matters; its command is always empty.
     */
    class QuickCommandItem(val separator: Boolean, val labelKey: String, val command: String)

    /**
     * Each label key is this prefix plus the item's key, e.g. time_day becomes
     * dlc_manager.server.rcon_quick.time_day.
     */
    private const val PREFIX = "dlc_manager.server.rcon_quick."

    private val items = listOf(
        separator("section.time"),
        command("time_day", "time set day"),
        command("time_night", "time set night"),
        command("weather_clear", "weather clear"),
        command("weather_rain", "weather rain"),
        command("weather_thunder", "weather thunder"),
        separator("section.difficulty"),
        command("difficulty_peaceful", "difficulty peaceful"),
        command("difficulty_easy", "difficulty easy"),
        command("difficulty_normal", "difficulty normal"),
        command("difficulty_hard", "difficulty hard"),
        separator("section.rules"),
        command("keep_inventory_on", "gamerule keepInventory true"),
        command("keep_inventory_off", "gamerule keepInventory false"),
        command("daylight_cycle_on", "gamerule doDaylightCycle true"),
        command("daylight_cycle_off", "gamerule doDaylightCycle false"),
        separator("section.server"),
        command("list", "list"),
        command("save_all", "save-all"),
        command("whitelist_on", "whitelist on"),
        command("whitelist_off", "whitelist off"),
        command("banlist", "banlist"),
        command("reload", "reload")
    )

    /**
     * Returns the same read-only list on every call, in layout order.
     */
    @JvmStatic
    fun commandItems(): List<QuickCommandItem> = items

    private fun command(key: String, command: String) = QuickCommandItem(false, PREFIX + key, command)

    private fun separator(key: String) = QuickCommandItem(true, PREFIX + key, "")
}
