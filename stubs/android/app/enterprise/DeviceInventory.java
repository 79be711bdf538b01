/*
 * Stand-in for Samsung's DeviceInventory (see EnterpriseDeviceManager); nothing calls into it.
 */
package android.app.enterprise;

public class DeviceInventory {
}
