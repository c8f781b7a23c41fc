package com.selladex.dlc_manager.client.server

/** The RCON settings of a server's server.properties; the password itself is never sent. */
class DlcServerRconInfo(val enabled: Boolean = false, val passwordSet: Boolean = false, val port: Int = 25575)
