package base;

import android.app.Application;

/**
 * The application base that Global_objects extends.
 */
public abstract class BaseApplication extends Application {
}
