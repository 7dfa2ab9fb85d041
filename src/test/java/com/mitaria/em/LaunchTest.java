/*
 * Checks the launch path under Robolectric: the app's service is started for real, its binder is
 * registered as the answer to bindService, and Launch is expected to bind it, post one
 * notification, show a toast, and hand off to Login on its initial view.
 */
package com.mitaria.em;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.dallaro.electricMiles.R;
import com.dallaro.electricMiles.service.DailymileService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LaunchTest extends AppTest {

    @Test
    public void launchBindsTheServiceAndOpensLogin() {
        Context app = RuntimeEnvironment.getApplication();
        DailymileService service = Robolectric.setupService(DailymileService.class);
        // Registering the service's own binder under this component name means the bind Launch
        // makes is answered by the same instance, which the wait below checks by identity.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, DailymileService.class), service.onBind(null));

        Launch launch = Robolectric.buildActivity(Launch.class).setup().get();
        // The connection arrives after setup returns, so this waits rather than checking
        // boundService immediately.
        waitFor(() -> launch.boundService == service);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Once bound, exactly one notification must have been posted.
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Connected to the dailymile service", ShadowToast.getTextOfLatestToast());

        Intent next = nextStarted(launch);
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        Login login = start(Login.class, next);
        // The beta label must show the version text, and the login animator must start on its
        // initial child.
        assertEquals("1.0", ((TextView) login.findViewById(R.id.beta)).getText().toString());
        assertEquals(Login.INITIAL_VIEW, ((ViewAnimator) login.findViewById(R.id.loginview)).getDisplayedChild());
    }
}
