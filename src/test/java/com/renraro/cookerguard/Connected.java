package com.renraro.cookerguard;

import com.renraro.cookerguard.activity.ControlPanelActivity;
import com.renraro.cookerguard.stubs.PhoneHost;
import com.renraro.cookerguard.stubs.SimulatedSensor;

/** Test helper: a phone at the control panel, connected to a simulated sensor as a person does it. */
public final class Connected {
    public static final String NAME = "CookerGuard";
    public static final String ADDRESS = "C0:FF:EE:00:00:01";

    private Connected() {
    }

    public static PhoneHost phone(SimulatedSensor sensor) {
        PhoneHost phone = new PhoneHost();
        sensor.enterRange(phone.bluetoothAdapter);
        phone.launch();
        phone.tap("Connect");
        phone.tap(NAME);
        phone.waitFor(() -> phone.top() instanceof ControlPanelActivity && phone.service.isConnectedWithBasicInfo(), 5000);
        phone.settle(50);
        return phone;
    }
}
