/*
 * Stand-in for a device's management GUI: the applet that each stand-in device serves in its
 * archive. It shows the device's name, product and address.
 */
package hmi.stubs.device;

import java.applet.Applet;
import java.awt.GridLayout;
import java.awt.Label;

@SuppressWarnings("removal")
public class DeviceApplet extends Applet {

    @Override
    public void init() {
        setLayout(new GridLayout(3, 1));
        add(new Label("Name: " + getParameter("sysName")));
        add(new Label("Product: " + getParameter("product")));
        add(new Label("Address: " + getParameter("address")));
    }
}
