/*
 * Tests setting a new password on devices chosen in the discovery tab. setPassword scans, selects
 * the named rows, types the same password into both fields and presses OK. The tests check the
 * result alert, the rows' FPC flag and the device log, including one device that has no HTTPS and
 * one where the password is typed in the unmasked field.
 */
package hmi.apps.deviceBrowser;

import static hmi.apps.deviceBrowser.Fx.*;
import static org.junit.jupiter.api.Assertions.*;

import javafx.scene.control.CheckBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class PasswordTest extends ScanPaneFixture {

    void setPassword(String... sysNames) throws Exception {
        scan();
        contextMenu("setPasswordMenuItem", sysNames);
        run(() -> {
            Stage dialog = window("Device Browser - Set password");
            ((PasswordField) node(dialog, "#newPasswordField")).setText("N3w-secret");
            ((PasswordField) node(dialog, "#confirmPasswordField")).setText("N3w-secret");
            button(dialog, "OK").fire();
        });
    }

    @Test
    void mopsAndFormPathsChangeTheFactoryPassword() throws Exception {
        // All three devices succeed, and the changed row's FPC flag is cleared straight away.
        setPassword("rsp-hios", "rs20-platform4", "eagle-hisecos33");
        assertEquals("The password has been changed.", alert().getContentText());
        assertFalse(row("rsp-hios").isFPC());
        for (String name : new String[]{"rsp-hios", "rs20-platform4", "eagle-hisecos33"}) {
            assertTrue(standInLog().contains(name + ": password changed"), name);
        }
        answer("OK");
        scan();
        assertFalse(row("rs20-platform4").isFPC());
        // After a rescan, a device whose password was not set still reports the FPC flag.
        assertTrue(row("grs-noip").isFPC());
    }

    @Test
    void passwordTypedWhileShownIsTheOneSent() throws Exception {
        scan();
        contextMenu("setPasswordMenuItem", "rs20-platform4");
        run(() -> {
            Stage dialog = window("Device Browser - Set password");
            ((CheckBox) node(dialog, "#showPasswordCheckBox")).setSelected(true);
            ((TextField) node(dialog, "#newPasswordFieldUnmasked")).setText("N3w-secret");
            button(dialog, "OK").fire();
        });
        assertEquals("The password has been changed.", alert().getContentText());
        assertTrue(standInLog().contains("rs20-platform4: password changed"));
    }

    @Test
    void noPasswordIsSentInClearToADeviceWithoutHttps() throws Exception {
        // A device reachable only without HTTPS is refused, and the log shows that no password was
        // sent to it.
        setPassword("msp-http-only");
        assertEquals("The password could not be changed on: msp-http-only", alert().getContentText());
        assertFalse(standInLog().contains("msp-http-only: password"));
    }

    @Test
    void devicesThatFailAreNamed() throws Exception {
        setPassword("spider-duplicate-b", "mach-duplicate-a", "eagle-hisecos33");
        // The failed devices are named in alphabetical order and joined by commas, whatever order
        // they were selected in; the device that succeeded still has its flag cleared.
        assertEquals("The password could not be changed on: mach-duplicate-a,spider-duplicate-b", alert().getContentText());
        assertTrue(row("mach-duplicate-a").isFPC());
        assertFalse(row("eagle-hisecos33").isFPC());
    }
}
