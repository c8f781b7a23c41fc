// Stand-in for the game's RCON (the dedicated server's remote console): a loopback TCP listener
// speaking the RCON packet format (int32 LE length, request id and type, payload, two NUL bytes).
// A login (type 3) is checked against the password and answered with its id, or id -1 when wrong;
// a command (type 2) after a login is answered with a type 0 reply. It knows list, op, deop, kick
// and ban, working on the stand-in server's player list with vanilla-like replies; anything else
// is an unknown command. The dedicated-server example starts it when given a port and password.
package net.minecraft.server.rcon;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class RconListener {
    private static final int TYPE_REPLY = 0;
    private static final int TYPE_COMMAND = 2;
    private static final int TYPE_LOGIN = 3;
    private static final String UNKNOWN = "Unknown or incomplete command, see below for error";

    private final MinecraftServer server;
    private final String password;
    private final ServerSocket serverSocket;

    private RconListener(MinecraftServer server, String password, ServerSocket serverSocket) {
        this.server = server;
        this.password = password;
        this.serverSocket = serverSocket;
    }

    // Port 0 picks a free port; getPort() tells which.
    public static RconListener start(MinecraftServer server, int port, String password) throws IOException {
        // Binds to the loopback address only, whereas the game's remote console binds to the
        // configured server address or to all interfaces. An empty password still starts this
        // listener, though it then rejects every login; the game declines to start its console at
        // all in that case.
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        RconListener listener = new RconListener(server, password, socket);
        Thread thread = new Thread(listener::acceptLoop, "RCON Listener");
        thread.setDaemon(true);
        thread.start();
        System.out.println("RCON running on 127.0.0.1:" + socket.getLocalPort());
        return listener;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                Thread thread = new Thread(() -> serve(client), "RCON Client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // Closed by stop().
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            boolean loggedIn = false;
            while (true) {
                int length = Integer.reverseBytes(in.readInt());
                if (length < 10) {
                    return;
                }
                int id = Integer.reverseBytes(in.readInt());
                int type = Integer.reverseBytes(in.readInt());
                byte[] body = new byte[length - 8];
                in.readFully(body);
                String payload = new String(body, 0, body.length - 2, StandardCharsets.UTF_8);
                if (type == TYPE_LOGIN) {
                    loggedIn = !password.isEmpty() && password.equals(payload);
                    write(out, loggedIn ? id : -1, TYPE_COMMAND, new byte[0], 0, 0);
                } else if (type == TYPE_COMMAND && loggedIn) {
                    // Long replies go out in 4096-byte packets, with no end marker.
                    byte[] reply = run(payload.trim()).getBytes(StandardCharsets.UTF_8);
                    int offset = 0;
                    do {
                        int size = Math.min(4096, reply.length - offset);
                        write(out, id, TYPE_REPLY, reply, offset, size);
                        offset += size;
                    } while (offset < reply.length);
                } else {
                    write(out, -1, TYPE_COMMAND, new byte[0], 0, 0);
                    return;
                }
            }
        } catch (IOException ignored) {
            // The client hung up.
        }
    }

    private String run(String command) {
        String[] parts = command.split("\\s+", 3);
        String name = parts.length > 1 ? parts[1] : null;
        String reason = parts.length > 2 ? parts[2] : null;
        switch (parts[0]) {
            case "list":
                return parts.length == 1 ? list() : UNKNOWN;
            case "op":
            case "deop":
                if (name == null || reason != null) {
                    return UNKNOWN;
                }
                return setOp(name, parts[0].equals("op"));
            case "kick":
                if (name == null) {
                    return UNKNOWN;
                }
                return remove(name, "Kicked", reason != null ? reason : "Kicked by an operator");
            case "ban":
                if (name == null) {
                    return UNKNOWN;
                }
                return remove(name, "Banned", reason != null ? reason : "Banned by an operator");
            default:
                return UNKNOWN;
        }
    }

    private String list() {
        List<String> names = new ArrayList<>();
        for (ServerPlayer player : server.getPlayers()) {
            names.add(player.getScoreboardName());
        }
        return "There are " + names.size() + " of a max of " + server.getMaxPlayers() + " players online: "
            + String.join(", ", names);
    }

    /**
     * Looks up online players only, while the game's op and deop commands can also act on a known
     * player who is offline.
     */
    private String setOp(String name, boolean op) {
        ServerPlayer player = server.getPlayer(name);
        if (player == null) {
            return "That player does not exist";
        }
        if (player.isOp() == op) {
            return op ? "Nothing changed. The player already is an operator"
                : "Nothing changed. The player is not an operator";
        }
        player.setOp(op);
        return "Made " + player.getScoreboardName()
            + (op ? " a server operator" : " no longer a server operator");
    }

    /**
     * Ban only removes an online player here and records no ban, unlike the game's ban command,
     * which adds the player's profile to the ban list and also works on players who are offline.
     */
    private String remove(String name, String verb, String reason) {
        ServerPlayer player = server.getPlayer(name);
        if (player == null || !server.removePlayer(name)) {
            return "No player was found";
        }
        return verb + " " + player.getScoreboardName() + ": " + reason;
    }

    private static void write(OutputStream out, int id, int type, byte[] body, int offset, int size)
            throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(14 + size).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(10 + size).putInt(id).putInt(type).put(body, offset, size).put((byte) 0).put((byte) 0);
        out.write(buffer.array());
        out.flush();
    }
}
