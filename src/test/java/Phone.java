import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Test helper: starts GloftKOFI once per JVM in MicroEmulator as the README's start command does
 * (headless, records in memory), presses keys on its canvas and reads the game's static state. The
 * game's classes live in MicroEmulator's MIDlet class loader, so they are reached by name.
 */
class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    static final int STAR = 42, POUND = 35;
    static MIDlet midlet;
    static Canvas canvas;

    static synchronized void start() throws Exception
    {
        if (midlet != null)
            return;
        org.microemu.app.Headless.main(new String[] { "--propertiesjad", "GloftKOFI.jad", "--resizableDevice",
            "240", "320", "GloftKOFI" });
        midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        assertUntil("canvas shown", () -> Display.getDisplay(midlet).getCurrent() instanceof Canvas, 10000);
        canvas = (Canvas) Display.getDisplay(midlet).getCurrent();
    }

    static Class<?> type(String name)
    {
        try
        {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    private static Field field(String cls, String name) throws Exception
    {
        Field f = type(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field of the game, "Game.gameState" style. */
    static Object get(String name)
    {
        int dot = name.indexOf('.');
        try
        {
            return field(name.substring(0, dot), name.substring(dot + 1)).get(null);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    static int i(String name)
    {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value)
    {
        int dot = name.indexOf('.');
        try
        {
            field(name.substring(0, dot), name.substring(dot + 1)).set(null, value);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /** Calls a static method of the game by class and name (the first one of that name and arity). */
    static Object call(String cls, String name, Object... args)
    {
        for (Method m : type(cls).getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length)
                try
                {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
                catch (Exception e)
                {
                    throw new AssertionError(e);
                }
        throw new AssertionError("no method " + cls + "." + name);
    }

    private static void key(String handler, int keyCode)
    {
        try
        {
            Method m = Canvas.class.getDeclaredMethod(handler, int.class);
            m.setAccessible(true);
            m.invoke(canvas, keyCode);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /** From now on, the lengths of the device's vibrations are added to the list returned. */
    static List<Integer> recordVibrations()
    {
        List<Integer> vibrations = new CopyOnWriteArrayList<>();
        Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
            new Class<?>[] { Device.class }, (p, m, a) -> {
                if (m.getName().equals("vibrate"))
                    vibrations.add((Integer) a[0]);
                return m.invoke(device, a);
            }));
        return vibrations;
    }

    /** Presses and releases a key (MIDP key code), held over a few frames. */
    static void press(int keyCode)
    {
        hold(keyCode, 150);
    }

    static void hold(int keyCode, long ms)
    {
        key("keyPressed", keyCode);
        sleep(ms);
        key("keyReleased", keyCode);
        sleep(200);
    }

    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** Waits up to ms for the condition; false when it never held. */
    static boolean until(BooleanSupplier condition, long ms)
    {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                return false;
            sleep(20);
        }
        return true;
    }

    static void assertUntil(String what, BooleanSupplier condition, long ms)
    {
        if (!until(condition, ms))
            throw new AssertionError(what + " (state " + (midlet == null ? "-" : i("Game.gameState") + "/"
                + i("Game.gameSubState")) + ")");
    }

    /** Waits for the main state (Game.gameState) to become the one given. */
    static void waitState(int state, long ms)
    {
        assertUntil("state " + state, () -> i("Game.gameState") == state, ms);
    }
}
