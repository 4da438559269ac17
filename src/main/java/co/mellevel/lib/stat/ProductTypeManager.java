/*
 * Reads an integer app_type entry from the app's manifest meta-data and maps it onto the AppType
 * enum. init switches to the application context before the lookup.
 */
package co.mellevel.lib.stat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ProductTypeManager {

    public enum AppType {
        NotFound(0),
        Master(101),
        Pro(102),
        Snap(103),
        Turbo(104),
        Robot(105),
        Monster(107);

        private int intValue = -1;
        AppType(int val) {
            intValue = val;
        }

        /**
         * Unlisted codes fall through to Master. For example, 106 or the -1 from a failed read
         * both give Master, while 0 gives NotFound.
         */
        public static AppType parseType(int typeValue) {
            AppType type = Master;

            switch (typeValue) {
                case 101: type = Master; break;
                case 102: type = Pro; break;
                case 103: type = Snap; break;
                case 104: type = Turbo; break;
                case 105: type = Robot; break;
                case 107: type = Monster; break;
                case 0: type = NotFound; break;
                default: type = Master;
            }
            return type;
        }

        public int intValue() {
            return intValue;
        }
    }

    static {
        AppType type = AppType.NotFound;
    }

    private static int readAppType(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            // Bundle.getInt returns 0 when the key is absent, which parseType maps to NotFound. A
            // null metaData bundle throws here, is caught below and yields -1.
            return metaData.getInt("app_type");

        } catch (Throwable e) {
        }
        return -1;

    }

    public static void init(Context context) {
        Context appContext = context.getApplicationContext();
        applyType(appContext);
    }

    private static void applyType(Context context) {
        AppType.parseType(readAppType(context));
    }
}
