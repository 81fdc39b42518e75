// Stand-in for the Spigot server, which no registry serves: a plain host that enables the plugins
// in ./plugins through their plugin.yml, runs their repeating tasks and hands their events on.
package standin;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarFile;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Started in a folder holding plugins/. A tick lasts 50 ms, or as many as the system property
 * standin.tick says. The plugins share one class loader, so one may use another's classes.
 */
public class StandInServer implements BukkitScheduler, PluginManager {

    private final long tick = Long.getLong("standin.tick", 50);
    private final ScheduledExecutorService tasks = Executors.newScheduledThreadPool(2);
    private final AtomicInteger taskIds = new AtomicInteger();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        StandInServer server = new StandInServer();
        Bukkit.setServer(server, server);
        File[] jars = new File("plugins").listFiles((folder, name) -> name.endsWith(".jar"));
        Arrays.sort(jars);
        List<URL> urls = new ArrayList<>();
        for (File jar : jars) {
            urls.add(jar.toURI().toURL());
        }
        ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), StandInServer.class.getClassLoader());
        // Enables jars in file-name order, each right after construction with no onLoad call,
        // whereas Bukkit loads all plugins first and orders them by their depend entries.
        for (File jar : jars) {
            try (JarFile file = new JarFile(jar); InputStream descriptor = file.getInputStream(file.getEntry("plugin.yml"))) {
                Map<String, Object> description = new Yaml().load(descriptor);
                Plugin plugin = (Plugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
                plugin.onEnable();
                System.out.println("Enabled " + description.get("name") + " " + description.get("version"));
            } catch (Exception e) {
                System.out.println("Could not enable " + jar.getName() + ":");
                e.printStackTrace(System.out);
            }
        }
        System.out.println("Server ready");
    }

    @Override
    public int scheduleAsyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        tasks.scheduleAtFixedRate(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace(System.out);
            }
        }, delay * tick, period * tick, TimeUnit.MILLISECONDS);
        return taskIds.incrementAndGet();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Ignores the plugin, whereas Bukkit refuses listeners of a plugin that is not enabled.
        listeners.add(listener);
    }

    @Override
    public void callEvent(Event event) {
        // Handlers run in registration order, with none of the event priorities Bukkit applies.
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        e.printStackTrace(System.out);
                    }
                }
            }
        }
    }
}
