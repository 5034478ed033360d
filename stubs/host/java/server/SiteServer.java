// Stand-in for the site's server, which commands the door controllers: a small TCP server that
// answers the app's commands from the site's database (MariaDB, stubs/host/sql). A request is
// one line; the reply is written and the connection closed. A connection whose first line is not
// a command is kept as a listener.
package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class SiteServer {

    /** Key of the cipher that assets/www/cipher.js also uses. */
    public static final String KEY = "IngressMobile";

    private static final String EVENTS = "SELECT L.t, L.card, U.username, E.description, R.name FROM ("
            + " SELECT checktime AS t, cardnum AS card, userid, serialno, 0 AS doorno, eventtype FROM device_transaction_log"
            + " UNION ALL SELECT bit0, bit2, bit1, serialno, bit3, bit4 FROM controller_eventlog) L"
            + " LEFT JOIN `user` U ON U.userid = L.userid LEFT JOIN device D ON D.serialno = L.serialno"
            + " LEFT JOIN door_device DD ON DD.iddevice = D.iddevice AND DD.controllerdoorno = L.doorno"
            + " LEFT JOIN door R ON R.iddoor = DD.iddoor LEFT JOIN event_type E ON E.eventtype = L.eventtype"
            + " WHERE L.t >= ? AND L.t < ? AND (? = 0 OR E.priority = ?) AND (? = 0 OR L.userid = ?)"
            + " AND (? = 0 OR L.serialno = ?) ORDER BY L.t DESC, L.userid LIMIT 10 OFFSET ?";

    private final String dbHost = System.getProperty("site.db.host", "127.0.0.1");
    private final String dbPort = System.getProperty("site.db.port", "3306");
    private final String dbName = System.getProperty("site.db.name", "ingress");
    private final String dbUser = System.getProperty("site.db.user", "ingress");
    private final String dbPassword = System.getProperty("site.db.password", "ingress");

    /** The version that a sign-in reports. */
    public volatile String version = "3.1.1.0";

    private final ServerSocket serverSocket;
    private final List<Socket> listeners = new CopyOnWriteArrayList<>();

    /** Listens on 127.0.0.1 at the given port (0: any free port) and starts answering. */
    public SiteServer(int port) throws IOException, ClassNotFoundException {
        Class.forName("com.mysql.jdbc.Driver");
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::accept);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("site.port", 0);
        System.out.println("Site server stand-in on 127.0.0.1:" + new SiteServer(port).getPort());
        Thread.currentThread().join();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Writes a line to every listening client. */
    public void push(String line) throws IOException {
        for (Socket socket : listeners) {
            try {
                socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
                socket.getOutputStream().flush();
            } catch (IOException e) {
                listeners.remove(socket); // a client that closed its connection
            }
        }
    }

    /** Closes the listening clients' connections. */
    public void dropListeners() throws IOException {
        for (Socket socket : listeners) socket.close();
        listeners.clear();
    }

    public void stop() throws IOException {
        serverSocket.close();
        dropListeners();
    }

    private void accept() {
        try {
            while (true) {
                final Socket socket = serverSocket.accept();
                Thread thread = new Thread(() -> serve(socket));
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException e) {
            // the server socket was closed by stop()
        }
    }

    private void serve(Socket socket) {
        try {
            String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (line == null || !line.matches("-\\d{3}.*")) {
                listeners.add(socket);
                return;
            }
            String reply;
            try {
                reply = answer(line.substring(0, 4), line.substring(4));
            } catch (Exception e) {
                reply = "server error: " + e.getMessage();
            }
            socket.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
            socket.close();
        } catch (IOException e) {
            // the client went away
        }
    }

    private String answer(String command, String data) throws SQLException {
        try (Connection db = DriverManager.getConnection("jdbc:mysql://" + dbHost + ":" + dbPort + "/" + dbName
                + "?useSSL=false", dbUser, dbPassword)) {
            switch (command) {
                case "-997":
                    return "8";
                case "-490":
                case "-491":
                case "-492":
                    return register(db, command, decrypt(data).split("\\|"));
                case "-450":
                    return login(db, decrypt(data).split("\\|"));
                case "-451":
                    update(db, "UPDATE system_loginlog SET logouttime = NOW() WHERE id = ?", data);
                    return "";
                case "-496":
                    return lines(query(db, "SELECT userid, username FROM `user` ORDER BY userid"));
                case "-497":
                    return lines(query(db, "SELECT serialno, devicename FROM device ORDER BY iddevice"));
                case "-498": // the first page, whatever offset is sent
                    return events(db, ("0" + data.substring(data.indexOf(';'))).split(";"));
                case "-499":
                    return events(db, data.split(";"));
                case "-500":
                    return json(query(db, "SELECT id, name, cameratype, camid, videourl, snapshoturl, cameralogin,"
                            + " camerapassword FROM camera ORDER BY id"));
                case "-504":
                    return json(query(db, "SELECT A.iddevice AS DeviceID, A.devicename AS DeviceName, A.serialno AS SerialNo,"
                            + " C.iddoor AS DoorID, C.name AS DoorName, D.enabledflag AS EnabledFlag, D.statusflag AS StatusFlag"
                            + " FROM device A LEFT JOIN door_device B ON A.iddevice = B.iddevice LEFT JOIN door C ON B.iddoor = C.iddoor"
                            + " LEFT JOIN devicestatus D ON A.iddevice = D.iddevice ORDER BY A.iddevice"));
                case "-520": {
                    String[] enrol = decrypt(data).split("\\|");
                    update(db, "INSERT INTO clientcommand (idclient, command, cmdContent, iddevice, requesttime, status)"
                            + " VALUES (0, 'Enroll Finger', ?, ?, NOW(), 1)", "UserID=" + enrol[0] + ";Finger=" + enrol[1], enrol[2]);
                    return "16";
                }
                case "-530": {
                    String[] open = decrypt(data).split("\\|");
                    if (userId(db, new String[]{open[1], open[2]}) != Integer.parseInt(open[0])) return "11";
                    update(db, "UPDATE clientcommand SET status = 0, iderrorlog = 0 WHERE id = ?", open[3]);
                    return "16";
                }
                default:
                    return "";
            }
        }
    }

    /** The system user's id for user|password, or 0. */
    private int userId(Connection db, String[] login) throws SQLException {
        ResultSet rs = query(db, "SELECT id FROM system_user WHERE username = ? AND password = ?", login[0], login[1]);
        return rs.next() ? rs.getInt(1) : 0;
    }

    /** -490 checks user|password|regid, -491 registers the regid for the user, -492 moves it to the user. */
    private String register(Connection db, String command, String[] login) throws SQLException {
        int userId = userId(db, login);
        if (userId == 0) return "11";
        ResultSet rs = query(db, "SELECT regid FROM system_user WHERE id = ?", userId);
        rs.next();
        String registered = rs.getString(1);
        if (command.equals("-490")) return login[2].equals(registered) ? "16" : "12";
        if (login[2].isEmpty()) return "13";
        if (command.equals("-491")) {
            if (!registered.isEmpty() && !registered.equals(login[2])) return "14";
            if (query(db, "SELECT id FROM system_user WHERE regid = ? AND id <> ?", login[2], userId).next()) return "15";
        }
        update(db, "UPDATE system_user SET regid = ? WHERE regid = ?", "", login[2]);
        update(db, "UPDATE system_user SET regid = ? WHERE id = ?", login[2], userId);
        return "16";
    }

    private String login(Connection db, String[] login) throws SQLException {
        int userId = userId(db, login);
        if (userId == 0) return "{\"Status\":false}";
        PreparedStatement insert = db.prepareStatement("INSERT INTO system_loginlog (userid, regid, logintime) VALUES (?, ?, NOW())",
                Statement.RETURN_GENERATED_KEYS);
        insert.setInt(1, userId);
        insert.setString(2, login[2]);
        insert.executeUpdate();
        ResultSet keys = insert.getGeneratedKeys();
        keys.next();
        String connection = "Data Source=" + dbHost + ":" + dbPort + ";Initial Catalog=" + dbName + ";User ID=" + dbUser
                + ";Password=" + dbPassword + ";Port=" + dbPort + ";Allow User Variables=True;CharSet=utf8";
        return "{\"Status\":true,\"LastLoginID\":" + keys.getInt(1) + ",\"DatabaseType\":\"mysql\",\"ServerVersion\":\"" + version + "\","
                + "\"ConnectionString\":\"" + encrypt(connection) + "\"}";
    }

    /** A page of events: offset;priority;userid;serialno;yyyy/MM/dd;yyyy/MM/dd (the end excluded). */
    private String events(Connection db, String[] f) throws SQLException {
        ResultSet rs = query(db, EVENTS, f[4], f[5], f[1], f[1], f[2], f[2], f[3], f[3], Integer.valueOf(f[0]));
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a", Locale.US);
        StringBuilder out = new StringBuilder();
        while (rs.next()) {
            out.append(format.format(rs.getTimestamp(1))).append(',').append(rs.getString(2)).append(',')
                    .append(rs.getString(3)).append(',').append(rs.getString(4)).append(',').append(rs.getString(5)).append('\n');
        }
        return out.toString();
    }

    private static PreparedStatement prepare(Connection db, String sql, Object... params) throws SQLException {
        PreparedStatement statement = db.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) statement.setObject(i + 1, params[i]);
        return statement;
    }

    private static ResultSet query(Connection db, String sql, Object... params) throws SQLException {
        return prepare(db, sql, params).executeQuery();
    }

    private static void update(Connection db, String sql, Object... params) throws SQLException {
        prepare(db, sql, params).executeUpdate();
    }

    /** Lines of "id - name". */
    private static String lines(ResultSet rs) throws SQLException {
        StringBuilder out = new StringBuilder();
        while (rs.next()) out.append(rs.getString(1)).append(" - ").append(rs.getString(2)).append('\n');
        return out.toString();
    }

    /** The rows as a JSON array of objects, keyed by column label, every value a string. */
    private static String json(ResultSet rs) throws SQLException {
        StringBuilder out = new StringBuilder("[");
        int columns = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            out.append(out.length() > 1 ? ",{" : "{");
            for (int i = 1; i <= columns; i++) {
                String value = rs.getString(i) == null ? "" : rs.getString(i);
                out.append(i > 1 ? "," : "").append('"').append(rs.getMetaData().getColumnLabel(i)).append("\":\"")
                        .append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
            out.append('}');
        }
        return out.append(']').toString();
    }

    /** XORs each character with the repeating key; four hex digits per character. */
    public static String encrypt(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) out.append(String.format("%04x", text.charAt(i) ^ KEY.charAt(i % KEY.length())));
        return out.toString();
    }

    public static String decrypt(String hex) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i + 4 <= hex.length(); i += 4) {
            out.append((char) (Integer.parseInt(hex.substring(i, i + 4), 16) ^ KEY.charAt(i / 4 % KEY.length())));
        }
        return out.toString();
    }
}
