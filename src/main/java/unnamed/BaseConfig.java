/*
 * Holds process-wide platform settings in static fields, plus one registered instance reached
 * through getInstance. A subclass calls initPlatform at startup. It creates the ServiceLocator,
 * reads the microedition.platform system property, fills in the platform, device and OS names, and
 * sets the key and platform flags. Only then does it call the subclass's onStart hook. Other
 * classes reach settings, storage and the clock through the instance, so setInstance must run
 * before they use them.
 */
package unnamed;

public abstract class BaseConfig
{
    private static String platformName;
    public static boolean standardPlatform;
    public static boolean legacyMode;
    private static boolean nokiaPlatform;
    private static String deviceName;
    private static String osName;

    /**
     * Every key code starts at -9999 until something assigns it.
     */
    public static int selectKey = -9999;
    private static int leftSoftKey = -9999;
    private static int middleSoftKey = -9999;
    private static int rightSoftKey = -9999;
    private static int upKey = -9999;
    private static int downKey = -9999;
    private static int leftKey = -9999;
    private static int rightKey = -9999;
    private static int fireKey = -9999;
    private static int clearKey = -9999;
    private static int backKey = -9999;
    private static int menuKey = -9999;

    private final Clock clock;
    private ServiceLocator services;
    /**
     * setInstance replaces the single registered config; getInstance returns null until
     * setInstance has been called.
     */
    private static BaseConfig instance;

    public static BaseConfig getInstance()
    {
        return instance;
    }

    public static void setInstance(BaseConfig config)
    {
        instance = config;
    }

    /**
     * Splits a comma list into exactly expectedCount ints, or returns null. For "3,4,5" with 3,
     * the loop stores 3 and 4, the tail stores 5, and index ends at 3. "3,4" with 3 ends at index
     * 2 and gives null. "3,4,5,6" with 3 overruns the array, and a part such as "x" fails to
     * parse; both are logged and give null.
     */
    private static int[] parseIntList(int expectedCount, String value)
    {
        if (value == null || value.length() == 0)
        {
            return null;
        }

        try
        {
            int[] result = new int[expectedCount];
            int start = 0;
            int index = 0;

            while (true)
            {
                int commaIndex = value.indexOf(",", start);
                if (commaIndex == -1)
                {
                    break;
                }

                String part = value.substring(start, commaIndex);
                result[index] = Integer.parseInt(part);
                index++;
                start = commaIndex + 1;
            }

            String lastPart = value.substring(start);
            result[index] = Integer.parseInt(lastPart);
            index++;

            if (index != expectedCount)
            {
                return null;
            }

            return result;
        }
        catch (NumberFormatException e)
        {
            Logger.log("CONFIG", e);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            Logger.log("CONFIG", e);
        }

        return null;
    }

    protected final void initPlatform()
    {
        services = ServiceLocator.create(null);

        String platform = System.getProperty("microedition.platform");
        if (platform == null)
        {
            platform = "";
        }
        else
        {
            // Lowercased so the prefix checks below match regardless of case.
            platform = platform.toLowerCase();
        }

        platformName = getPlatformName();
        if (platformName == null)
        {
            platformName = "unknown";
        }

        deviceName = "unknown";

        osName = "unknown";

        nokiaPlatform = platform.startsWith("nokia");

        // On platforms with this prefix, the left and right soft key codes are swapped.
        if (nokiaPlatform)
        {
            int temp = leftSoftKey;
            leftSoftKey = rightSoftKey;
            rightSoftKey = temp;
        }

        standardPlatform = !platform.startsWith("nokia") && !platform.startsWith("sony");
        legacyMode = false;

        parseIntList(12, null);
        parseIntList(4, null);

        if (legacyMode && !standardPlatform)
        {
            standardPlatform = true;
        }

        onStart();
    }

    protected abstract void onStart();

    protected String getPlatformName()
    {
        return null;
    }

    protected final ServiceLocator getServices()
    {
        return services;
    }

    public abstract Settings getSettings();

    public abstract Storage getStorage();

    public Clock getClock()
    {
        return clock;
    }

    {
        // Every instance gets a SystemClock2 before any constructor body runs.
        clock = new SystemClock2();
    }
}
