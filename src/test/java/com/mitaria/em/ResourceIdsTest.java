/*
 * Reads each type and name pin from the app's public.xml with a regex, finds the matching field of
 * the generated R inner class by reflection, and asserts that Robolectric's resource table
 * resolves that name and type to the same integer id.
 */
package com.mitaria.em;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.dallaro.electricMiles.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void everyPinnedResourceKeepsItsCommittedId() throws Exception {
        String pins = new String(Files.readAllBytes(Paths.get("src/main/res/values/public.xml")), "UTF-8");
        Matcher pin = Pattern.compile("type=\"(\\w+)\" name=\"(\\w+)\"").matcher(pins);
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int count = 0;
        while (pin.find()) {
            Class<?> type = Class.forName(R.class.getName() + "$" + pin.group(1));
            int committed = type.getField(pin.group(2)).getInt(null);
            assertEquals(pin.group(0), committed,
                    resources.getIdentifier(pin.group(2), pin.group(1), "com.dallaro.electricMiles"));
            count++;
        }
        // Requiring more than 100 matches keeps the test from passing with no checks at all if the
        // pattern stops matching the file's layout.
        assertTrue(count > 100);
    }
}
