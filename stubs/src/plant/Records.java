package plant;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.quarolio.MsgConnectME.MCBase.MCMessage;

/**
 * The records part of the server stand-in: alarms from the variables' alarm limits, the
 * historical log, data loggers and recipes, and the trace of each variable's changes (requests
 * 1012-1019).
 */
public class Records {
    /** Alarm states, each its filter bit: on, on and acknowledged, off and acknowledged, off and never acknowledged, no alarm. */
    public static final int ON = 1, ON_ACK = 2, OFF_ACK = 4, OFF = 8, NONE = 16;
    static final String[] STATE_NAMES = {"ON", "ON ACK", "OFF ACK", "OFF", "no alarm"};
    /** rights level needed to acknowledge or reset */
    static final int ACK_LEVEL = 5;

    final PlantServer server;
    /** variable -> alarm state; an alarm's id is its variable's place in the file, from 1 */
    public final Map<String, Integer> alarms = new LinkedHashMap<>();
    /** token -> {filter, area, text} of its alarm list */
    final Map<Integer, String[]> lists = new HashMap<>();
    /** token -> id -> the line last sent */
    final Map<Integer, Map<Integer, String>> sent = new HashMap<>();
    /** logger or recipe -> its rows */
    final Map<String, List<String>> tables = new LinkedHashMap<>();
    final List<String[]> loggers;
    /** variable -> its changes */
    final Map<String, List<String>> trace = new HashMap<>();
    private long seconds;

    Records(PlantServer server, List<String[]> loggers) {
        this.server = server;
        this.loggers = loggers;
        for (PlantServer.Variable v : server.variables.values())
            if (!v.struct)
                alarms.put(v.name, NONE);
        for (String[] l : loggers) {
            List<String> rows = new ArrayList<>();
            if (l[1].equals("recipe"))
                for (int i = 2; i < l.length; i++)
                    rows.add(l[i].replace('=', '\t'));
            tables.put(l[0], rows);
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Once a second: the alarms follow the values, the loggers sample theirs. */
    synchronized void tick() {
        update();
        for (String[] l : loggers)
            if (l[1].equals("logger") && seconds % Integer.parseInt(l[2]) == 0) {
                StringBuilder row = new StringBuilder(now());
                for (int i = 3; i < l.length; i++)
                    row.append('\t').append(l[i]).append('=').append(server.variables.get(l[i]).text());
                List<String> rows = tables.get(l[0]);
                rows.add(row.toString());
                if (rows.size() > 100)
                    rows.remove(0);
            }
        seconds++;
    }

    synchronized void update() {
        for (Map.Entry<String, Integer> a : alarms.entrySet()) {
            boolean in = server.variables.get(a.getKey()).inAlarm();
            int state = a.getValue();
            if (in && (state == NONE || state == OFF || state == OFF_ACK))
                set(a.getKey(), ON, "came");
            else if (!in && state == ON)
                set(a.getKey(), OFF, "went");
            else if (!in && state == ON_ACK)
                set(a.getKey(), OFF_ACK, "went");
        }
    }

    void set(String name, int state, String what) {
        alarms.put(name, state);
        server.log(1, "alarm " + name + " " + what);
    }

    synchronized void changed(String who, String name, String from, String to) {
        trace.computeIfAbsent(name, n -> new ArrayList<>()).add(now() + "\t" + who + "\t" + from + " -> " + to);
    }

    int id(String name) {
        return new ArrayList<>(alarms.keySet()).indexOf(name) + 1;
    }

    String line(String name) {
        int state = alarms.get(name);
        PlantServer.Variable v = server.variables.get(name);
        return id(name) + "\t" + name + " = " + v.text() + " (" + PlantServer.format(v.low) + ".." + PlantServer.format(v.high)
                + ") " + STATE_NAMES[Integer.numberOfTrailingZeros(state)];
    }

    synchronized void handle(MCMessage m, String data) {
        int token = m.getParam1();
        String user = server.tokens.get(token);
        update();
        switch (m.getMsgCode()) {
            case 1012: // the last entries of one event type
                StringBuilder log = new StringBuilder();
                List<String[]> entries = new ArrayList<>();
                for (String[] e : server.history)
                    if (e[0].equals(data))
                        entries.add(e);
                for (String[] e : entries.subList(Math.max(0, entries.size() - m.getParam2()), entries.size()))
                    log.append(e[1]).append('\t').append(e[2]).append('\n');
                PlantServer.reply(m, 1, log.toString());
                break;
            case 1013: // the rows of a logger or recipe
                List<String> rows = tables.get(data);
                if (rows == null)
                    m.setResult(3);
                else
                    PlantServer.reply(m, 1, lines(rows, m.getParam2(), data + " has no rows yet"));
                break;
            case 1014: // a variable's trace
                if (!server.variables.containsKey(data))
                    m.setResult(3);
                else
                    PlantServer.reply(m, 1, lines(trace.getOrDefault(data, new ArrayList<>()), m.getParam2(), "no change of " + data + " recorded"));
                break;
            case 1015: // start an alarm list: filter bits, area \t text
                String[] f = (data + "\t").split("\t", -1);
                lists.put(token, new String[] {String.valueOf(m.getParam2()), f[0], f[1]});
                sent.remove(token);
                m.setResult(1);
                break;
            case 1016:
                poll(m, token);
                break;
            case 1017:
                lists.remove(token);
                sent.remove(token);
                m.setResult(1);
                break;
            case 1018:
            case 1019:
                if (server.rights(token) < ACK_LEVEL) {
                    server.log(1, user + " may not " + (m.getMsgCode() == 1018 ? "acknowledge" : "reset") + " alarms");
                    m.setResult(0);
                    break;
                }
                for (Map.Entry<String, Integer> a : new ArrayList<>(alarms.entrySet()))
                    if (m.getParam2() == -1 || m.getParam2() == id(a.getKey())) {
                        int state = a.getValue();
                        if (m.getMsgCode() == 1018 && (state == ON || state == OFF))
                            set(a.getKey(), state == ON ? ON_ACK : OFF_ACK, "acknowledged by " + user);
                        else if (m.getMsgCode() == 1019 && (state == OFF || state == OFF_ACK))
                            set(a.getKey(), NONE, "reset by " + user);
                    }
                m.setResult(1);
                break;
            default:
                m.setResult(0);
        }
    }

    static String lines(List<String> rows, int max, String none) {
        StringBuilder s = new StringBuilder();
        for (String r : rows.subList(Math.max(0, rows.size() - max), rows.size()))
            s.append(r).append('\n');
        return s.length() == 0 ? none + "\n" : s.toString();
    }

    /** The first poll sends every matching alarm, later ones what changed: "id\ttext", or "id" gone; 5 nothing. */
    void poll(MCMessage m, int token) {
        String[] list = lists.get(token);
        if (list == null) {
            m.setResult(0);
            return;
        }
        Map<Integer, String> now = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> a : alarms.entrySet())
            if ((a.getValue() & Integer.parseInt(list[0])) != 0 && a.getKey().startsWith(list[1]) && line(a.getKey()).contains(list[2]))
                now.put(id(a.getKey()), line(a.getKey()));
        Map<Integer, String> before = sent.get(token);
        StringBuilder lines = new StringBuilder();
        int count = 0;
        for (Map.Entry<Integer, String> e : now.entrySet())
            if ((before == null || !e.getValue().equals(before.get(e.getKey()))) && count++ < m.getParam2())
                lines.append(e.getValue()).append('\n');
        if (before != null)
            for (Integer id : before.keySet())
                if (!now.containsKey(id))
                    lines.append(id).append('\n');
        sent.put(token, now);
        if (before != null && lines.length() == 0)
            m.setResult(5);
        else
            PlantServer.reply(m, 1, lines.toString());
    }
}
