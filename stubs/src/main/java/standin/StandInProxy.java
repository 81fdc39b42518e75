// Stand-in for the BungeeCord proxy, which no registry serves: a plain host on the real
// bungeecord-api that loads ./plugins through its PluginManager and takes players from the console.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PermissionCheckEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Started in a folder holding plugins/. Console lines (a player is named by its name):
 * <pre>
 * join NAME UUID     the player joins and connects to a server; again: switches server
 * cmd NAME LINE      the player types /LINE
 * tab NAME LINE      the player presses tab after /LINE; prints the completions
 * perm NAME PERM     prints whether the player has the permission
 * list               prints the online players: name, UUID, display name
 * </pre>
 * What a player is sent is printed with "NAME> " in front.
 */
public class StandInProxy extends ProxyServer {

    private final Logger logger = Logger.getLogger("Proxy");
    private final PluginManager pluginManager = new PluginManager(this);
    private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    /**
     * Only runAsync works here: each call gets a fresh thread and returns null, whereas
     * BungeeCord's scheduler runs tasks on a pool, can also delay and repeat them, and answers a
     * ScheduledTask.
     */
    private final TaskScheduler scheduler = plain(TaskScheduler.class, (self, method, args) -> {
        if (!method.getName().equals("runAsync")) {
            throw new UnsupportedOperationException(method.getName());
        }
        new Thread((Runnable) args[1]).start();
        return null;
    });

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        StandInProxy proxy = new StandInProxy();
        ProxyServer.setInstance(proxy);
        proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();
        System.out.println("Proxy ready");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            try {
                proxy.console(line.split(" ", 3));
            } catch (RuntimeException e) {
                System.out.println("Unknown input: " + line + " (" + e + ")");
            }
        }
        System.exit(0);
    }

    private void console(String[] words) {
        ProxiedPlayer player = words.length > 1 ? getPlayer(words[1]) : null;
        switch (words[0]) {
            case "join":
                ServerConnectEvent.Reason reason = ServerConnectEvent.Reason.COMMAND;
                if (player == null) {
                    // A new player fires only ServerConnectEvent, with a null target server, where
                    // BungeeCord fires LoginEvent and PostLoginEvent first and names a ServerInfo
                    // target; players are never removed from the map.
                    player = player(words[1], UUID.fromString(words[2]));
                    players.put(words[1].toLowerCase(), player);
                    reason = ServerConnectEvent.Reason.JOIN_PROXY;
                }
                pluginManager.callEvent(new ServerConnectEvent(player, null, reason));
                break;
            case "cmd":
                pluginManager.dispatchCommand(player, words[2]);
                break;
            case "tab":
                List<String> completions = new ArrayList<>();
                pluginManager.dispatchCommand(player, words[2], completions);
                Collections.sort(completions);
                System.out.println(player.getName() + " tab: " + completions);
                break;
            case "perm":
                System.out.println(player.getName() + " perm " + words[2] + ": " + player.hasPermission(words[2]));
                break;
            case "list":
                for (ProxiedPlayer online : players.values()) {
                    System.out.println(online.getName() + " " + online.getUniqueId() + " " + online.getDisplayName());
                }
                System.out.println(players.size() + " online");
                break;
            default:
                throw new IllegalArgumentException(words[0]);
        }
    }

    private ProxiedPlayer player(String name, UUID uuid) {
        String[] displayName = {name};
        return plain(ProxiedPlayer.class, (self, method, args) -> {
            switch (method.getName()) {
                case "getName":
                case "toString":
                    return name;
                case "getUniqueId":
                    return uuid;
                case "getDisplayName":
                    return displayName[0];
                case "setDisplayName":
                    displayName[0] = (String) args[0];
                    return null;
                case "sendMessage":
                    System.out.println(name + "> " + args[0]);
                    return null;
                case "hasPermission":
                    // The check starts from false, whereas BungeeCord starts from the permissions
                    // its config grants the player, so here only PermissionCheckEvent listeners
                    // can grant one.
                    return pluginManager.callEvent(new PermissionCheckEvent((CommandSender) self, (String) args[0], false)).hasPermission();
                case "hashCode":
                    return uuid.hashCode();
                case "equals":
                    return self == args[0];
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    private static <T> T plain(Class<T> type, InvocationHandler handler) {
        return type.cast(java.lang.reflect.Proxy.newProxyInstance(StandInProxy.class.getClassLoader(), new Class<?>[]{type}, handler));
    }

    @Override
    public String getName() {
        return "StandInProxy";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // Gives back the key unformatted and ignores the arguments, whereas BungeeCord looks the
        // key up in its message bundle and formats it.
        return name;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return players.values();
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name.toLowerCase());
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public File getPluginsFolder() {
        return new File("plugins");
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public int getOnlineCount() {
        return players.size();
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // Always empty, while BungeeCord returns the commands disabled in its config.
        return Collections.emptyList();
    }

    @Override
    public ProxyConfig getConfig() {
        // only isLogCommands is asked for: false
        return plain(ProxyConfig.class, (self, method, args) -> method.getReturnType() == boolean.class ? false : null);
    }

    // What nothing here calls stays plain.

    @Override
    public Map<String, ServerInfo> getServers() {
        // Throws, where BungeeCord answers the servers named in its config.
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop() {
        // Exits at once, without disabling plugins or disconnecting players as BungeeCord's stop
        // does.
        System.exit(0);
    }

    @Override
    public void stop(String reason) {
        System.exit(0);
    }

    @Override
    public void registerChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getChannels() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGameVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getProtocolVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CommandSender getConsole() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(String message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent... message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(BaseComponent message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String match) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
