/*
 * Drives the game from JUnit by running the headless MicroEmulator on a daemon thread, then using
 * reflection through the MIDlet's own class loader. It reads, writes and invokes fields and
 * methods named by dotted paths, and it sends key events by calling the canvas handlers directly.
 * start() must run first, because every path lookup goes through the static loader it sets. A path
 * resolves by walking it: the first segment names a class, each later segment a field, and static
 * fields are read with a null receiver. Waits poll at a fixed interval and end in a JUnit
 * assertion once the time limit passes.
 */
package app.game;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * 测试用的手机：在无界面的 MicroEmulator 中启动 Mid（与真机一样由 MIDletClassLoader 载入），
 * 像玩家一样按键，并按名字读写游戏的字段，如 "BattleScene.player.state"。
 */
final class Phone {

    /**
     * The arrow and soft keys use negative codes, while keys() sends printable characters as their
     * positive char values, so the two ranges never overlap.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, LSK = -6, RSK = -7;

    /**
     * This stays null until start() sets it. Game classes must be loaded through the MIDlet's
     * loader so that the test sees the same static fields the running game writes, not a second
     * copy of each class.
     */
    static ClassLoader loader;

    private Phone() {
    }

    // 启动到音乐询问画面（screen 2）
    static void start() {
        // Runs on its own thread so start() can go on polling. The daemon flag set below lets the
        // JVM exit after the tests without stopping the emulator.
        Thread host = new Thread() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--appclasspath", "target/test-classes", "--resizableDevice", "320", "240",
                    "game.main.Mid"});
            }
        };
        host.setDaemon(true);
        host.start();
        // Polls up to 200 times at 100 ms, about 20 s in all. If no MIDlet appears, the next line
        // throws NullPointerException.
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            sleep(100);
        }
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // Mid.gameCanvas is read as a static field. After about 20 s the wait gives up silently,
        // and the assertions below then fail.
        for (int i = 0; i < 200 && get("Mid.gameCanvas") == null; i++) {
            sleep(100);
        }
        Assert.assertEquals("the logos come first", 0, num("GameCanvas.screenState"));
        waitUntil("GameCanvas.screenState", 2, 20000);
    }

    // 从音乐询问进入主菜单，新游戏，不看序章，进入第 0 关
    static void toLevel() {
        // Answers the music prompt with RSK, where PlayTest's first test uses LSK; the rest of the
        // path is the same.
        key(RSK);
        waitUntil("GameCanvas.screenState", 3, 5000);
        key(OK);
        waitUntil("GameCanvas.screenState", 13, 5000);
        key(RSK);
        waitUntil("GameCanvas.phase", 2, 20000);
        waitUntil("BattleScene.sceneState", 0, 20000);
    }

    static Class type(String name) {
        try {
            // "Mid" is the only name mapped outside app.game. Any other first segment gets a
            // prefix, so "BattleScene" becomes app.game.BattleScene.
            return loader.loadClass(name.equals("Mid") ? "game.main.Mid" : "app.game." + name);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class owner, String name) throws Exception {
        // Walks up the superclass chain so that private inherited fields are found as well. When a
        // field is shadowed, the declaration nearest the runtime class wins.
        for (Class c = owner; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // 在父类中找
            }
        }
        throw new NoSuchFieldException(name);
    }

    // 路径前 count 段（类名后跟字段）所指的对象，只有类名时为该类
    private static Object walk(String[] parts, int count) throws Exception {
        // target starts as null, so the first field is read statically. For
        // "BattleScene.player.state" with count 2, the static field player is read and returned.
        // With count 1 the Class itself is returned instead. A null field partway along makes
        // getClass() throw NullPointerException.
        Object target = null;
        Class owner = type(parts[0]);
        for (int i = 1; i < count; i++) {
            target = field(owner, parts[i]).get(target);
            // Uses the runtime class, not the declared type, so fields declared only in a subclass
            // can still be reached.
            owner = target.getClass();
        }
        return count == 1 ? owner : target;
    }

    static Object get(String path) {
        try {
            String[] parts = path.split("\\.");
            Object owner = walk(parts, parts.length - 1);
            Class c = owner instanceof Class ? (Class) owner : owner.getClass();
            return field(c, parts[parts.length - 1]).get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            // Any failure is rethrown unchecked with the path as its message, so a failing test
            // names the path it could not resolve.
            throw new RuntimeException(path, e);
        }
    }

    // 对象的字段（含私有字段）
    static Object of(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (Exception e) {
            throw new RuntimeException(name, e);
        }
    }

    static int num(String path) {
        Object value = get(path);
        // A Boolean becomes 1 or 0 so that flags such as isPaused can be waited on and compared as
        // numbers. A null value or any other non-Number type throws.
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? 1 : 0;
        }
        return ((Number) value).intValue();
    }

    static int num(String path, int index) {
        // Array.get also works on primitive arrays and wraps the element it returns. For example,
        // num("BattleScene.player.state", 17) reads element 17.
        return ((Number) Array.get(get(path), index)).intValue();
    }

    static void set(String path, Object value) {
        try {
            String[] parts = path.split("\\.");
            Object owner = walk(parts, parts.length - 1);
            Class c = owner instanceof Class ? (Class) owner : owner.getClass();
            // Field.set unwraps a wrapper such as Integer into a primitive field.
            field(c, parts[parts.length - 1]).set(owner instanceof Class ? null : owner, value);
        } catch (Exception e) {
            throw new RuntimeException(path, e);
        }
    }

    static Object call(String path, Object[] args) {
        try {
            String[] parts = path.split("\\.");
            Object owner = walk(parts, parts.length - 1);
            Class c = owner instanceof Class ? (Class) owner : owner.getClass();
            // Matches on name and argument count only, searching from the runtime class upward.
            // Overloads with the same count are ambiguous, because the order of getDeclaredMethods
            // is not specified.
            for (; c != null; c = c.getSuperclass()) {
                Method[] methods = c.getDeclaredMethods();
                for (int i = 0; i < methods.length; i++) {
                    if (methods[i].getName().equals(parts[parts.length - 1])
                            && methods[i].getParameterTypes().length == args.length) {
                        methods[i].setAccessible(true);
                        return methods[i].invoke(owner instanceof Class ? null : owner, args);
                    }
                }
            }
            // This exception is caught by the catch below and wrapped like any other failure.
            throw new NoSuchMethodException(path);
        } catch (Exception e) {
            throw new RuntimeException(path, e);
        }
    }

    // 场上某一类角色的数量
    static int countKind(int kind) {
        int n = 0;
        Object[] actors = (Object[]) Phone.get("BattleScene.actors");
        // actorCount is re-read on each pass, and only the first actorCount slots are examined.
        for (int i = 0; i < Phone.num("BattleScene.actorCount"); i++) {
            if (((Integer) Phone.of(actors[i], "kind")).intValue() == kind) {
                n++;
            }
        }
        return n;
    }

    // 某一类角色在 actors 中的位置，没有时为 -1
    static int indexOfKind(int kind) {
        Object[] actors = (Object[]) Phone.get("BattleScene.actors");
        for (int i = 0; i < Phone.num("BattleScene.actorCount"); i++) {
            if (((Integer) Phone.of(actors[i], "kind")).intValue() == kind) {
                return i;
            }
        }
        return -1;
    }

    // 按下并松开一个键，键码与 MicroEmulator 窗口的键相同
    static void key(int code) {
        hold(code, 200);
        sleep(250);
    }

    static void hold(int code, long ms) {
        call("Mid.gameCanvas.keyPressed", new Object[] {Integer.valueOf(code)});
        sleep(ms);
        // If the pressed key cleared gameCanvas, walking the path would throw
        // NullPointerException, so the release is skipped.
        if (get("Mid.gameCanvas") != null) {
            call("Mid.gameCanvas.keyReleased", new Object[] {Integer.valueOf(code)});
        }
    }

    static void keys(String chars) {
        for (int i = 0; i < chars.length(); i++) {
            // Each char widens to its code, so '#' is sent as 35 and '*' as 42.
            key(chars.charAt(i));
        }
    }

    static void waitUntil(String path, int value, long ms) {
        // Counts only the time spent sleeping, so the real wait runs somewhat longer. With ms set
        // to 0, the value is checked once without waiting.
        for (long t = 0; t < ms && num(path) != value; t += 50) {
            sleep(50);
        }
        Assert.assertEquals(path, value, num(path));
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrows unchecked so that callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
