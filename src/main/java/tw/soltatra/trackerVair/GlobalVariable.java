/*
 * Application subclass that initializes Parse with its application ID and client key.
 */
package tw.soltatra.trackerVair;

import android.app.Application;

import com.parse.Parse;

public class GlobalVariable extends Application {
    
    @Override
    public void onCreate() {
        Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID",
                "YOUR_PARSE_CLIENT_KEY");
    }
}
