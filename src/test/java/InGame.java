import java.util.Enumeration;
import java.util.jar.JarFile;

import org.hamcrest.Matcher;
import org.junit.Test;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a test class inside the game: MicroEmulator starts BoxALMidlet headless at 240x320, and the
 * test class is loaded by the MIDlet's own class loader, so its code reads and drives the game's
 * static state as the game's classes do. JUnit itself stays with the test runner's class loader.
 * The JAD attributes (MIDlet-Name, MIDlet-Version ...) come from the test resource game.jad.
 * Each test class runs in a JVM of its own (see the pom), so each starts a new game.
 */
public class InGame extends BlockJUnit4ClassRunner {

  public InGame(Class<?> testClass) throws Exception {
    super(Class.forName(testClass.getName(), true, start()));
  }

  private static ClassLoader start() throws Exception {
    if (MIDletBridge.getCurrentMIDlet() == null) {
      Headless.main(new String[] {"--resizableDevice", "240", "320",
          "--appclasspath", System.getProperty("game.classpath"),
          "--propertiesjad", InGame.class.getResource("/game.jad").getPath(),
          "--appclassloader", "delegating", "BoxALMidlet"});
    }
    MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    // The game already loads classes on its own threads. The loader keeps these names in a plain
    // set that its synchronized loadClass reads, so the set is changed only under the same lock.
    synchronized (loader) {
      for (Class<?> library : new Class<?>[] {Test.class, Matcher.class}) {
        JarFile jar = new JarFile(library.getProtectionDomain().getCodeSource().getLocation().getPath());
        for (Enumeration<?> entries = jar.entries(); entries.hasMoreElements();) {
          String name = entries.nextElement().toString();
          if (name.endsWith(".class")) {
            loader.disableClassPreporcessing(name.substring(0, name.length() - 6).replace('/', '.'));
          }
        }
        jar.close();
      }
      // the host's classes that tests use are the host's own, not copies in the MIDlet's loader
      for (Class<?> host : new Class<?>[] {MIDletBridge.class, MIDletResourceLoader.class, Message.class, MessageListener.class}) {
        loader.disableClassPreporcessing(host);
      }
    }
    return loader;
  }
}
