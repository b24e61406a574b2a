/*
 * Drives FanMaxComm and IOTComm against FanStandIn fans. It checks scanning and connecting in
 * simulation mode, the framing of commands, the decoding of status replies, the refusal of bad
 * replies, the packing of timers and the reporting of link failures. A Heard instance records
 * every callback, and tests assert on the last entries recorded. Time moves through the base
 * class's idle, waitReal and waitUntil helpers.
 */
package com.dalrito.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralteto.fanmax.FanMaxTestBase;
import com.ralteto.fanmax.standin.FanStandIn;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The protocol layer in simulation mode, and the frame rules every control rests on. */
public class ProtocolTest extends FanMaxTestBase {

    /** What the pages would be told. */
    private static class Heard implements FanMaxComm.OnCommandListener {
        /**
         * Scan names in the order they arrive. The simulation test expects "Fan1" first and
         * "Fan10" tenth.
         */
        final List<String> names = new ArrayList<>();
        final List<IOTComm.ConnectStatus> statuses = new ArrayList<>();
        final List<Integer> dataResults = new ArrayList<>();
        /**
         * The last polling result map. It stays null until a reply is decoded, and the refusal
         * test relies on that.
         */
        Map<String, String> status;

        public void onBtStateChanged(boolean isEnabled) {
        }

        public void scanResult(String address, String name, int rssi) {
            names.add(name);
        }

        public void connectionStatus(IOTComm.ConnectStatus connectStatus) {
            statuses.add(connectStatus);
        }

        public void onDataResult(int result, String errorMessage, Map<String, String> resultMap) {
            dataResults.add(result);
        }

        public void onPollingResult(String message, Map<String, String> resultMap) {
            status = resultMap;
        }
    }

    private final Heard heard = new Heard();

    /**
     * The same listener is attached on every call, so callbacks from any FanMaxComm obtained here
     * are recorded in this test's Heard.
     */
    private FanMaxComm comm(boolean simulation) {
        FanMaxComm comm = FanMaxComm.getInstance(app, simulation, true);
        comm.setOnCommandListener(heard);
        return comm;
    }

    /**
     * The first fan from placeInRange is connected, and the test fails at once unless the link is
     * up when connect returns.
     */
    private FanStandIn connectedFan(FanMaxComm comm) {
        FanStandIn fan = FanStandIn.placeInRange(app).get(0);
        comm.connect(fan.address);
        assertTrue(comm.isConnected());
        return fan;
    }

    @Test
    public void simulation_finds_ten_fans_connects_after_one_and_a_half_seconds_and_answers_sends() throws Exception {
        FanMaxComm comm = comm(true);
        comm.startLEScan(5, false);
        comm.connect("abcde123456781"); // while the scan still runs
        // This is real time, not idle time. One second in, the simulated link must still be down;
        // per the test name it comes up after about one and a half seconds.
        waitReal(1000);
        assertFalse(comm.isConnected());
        waitUntil("connected", comm::isConnected);
        assertEquals(IOTComm.ConnectStatus.Connected, heard.statuses.get(heard.statuses.size() - 1));

        waitUntil("ten fans", () -> heard.names.size() == 10);
        // The extra 1.2 s checks that no eleventh name or repeated report arrives after the ten
        // fans.
        waitReal(1200);
        assertEquals(10, heard.names.size());
        assertEquals("Fan1", heard.names.get(0));
        assertEquals("Fan10", heard.names.get(9));

        comm.requestDeviceStatus();
        waitUntil("a reply", () -> heard.dataResults.size() == 1);
    }

    @Test
    public void commands_are_framed_with_header_hex_payload_and_checksum() {
        FanMaxComm comm = comm(false);
        FanStandIn fan = connectedFan(comm);
        comm.requestDeviceStatus();
        assertEquals("40A000000000000000000000E0", fan.heard.get(fan.heard.size() - 1));
        assertEquals("v1.2", heard.status.get("version"));

        comm.setWindSegments(15);
        idle(250);
        // Digits 10 to 12 hold the sixth byte of the last frame the fan received, and 15 appears
        // there as the two upper-case hex digits "0F".
        assertEquals("0F", fan.heard.get(fan.heard.size() - 1).substring(10, 12));
    }

    @Test
    public void every_b0_field_is_decoded() {
        comm(false);
        // The reply is fed in directly as "address==hex", the same form that MyBluetoothLE hands
        // to dataResult.
        IOTComm.getInstance(app, null, false, true).dataResult("AA:BB==40b012e55ac29e282ca9852100");

        Map<String, String> expected = new HashMap<>();
        String[] pairs = {"version", "v1.2", "ac_dc", "1", "natural_wind", "1", "reversible", "1", "wind_segments", "5",
                "timing_on", "0", "timing_on_auto", "1", "timing_off", "0", "timing_off_auto", "1",
                "dimming_upon", "1", "bright_upon", "0", "dimming_under", "1", "bright_under", "0",
                "reversible_current", "1", "natural_wind_current", "1", "reversible_current_execute", "0",
                "wind_segments_current", "2", "brightness_upon_onoff", "1", "brightness_upon_percent", "30",
                "brightness_under_onoff", "0", "brightness_under_percent", "40",
                "control_timing_on", "300", "control_timing_off", "90", "control_timing_on_auto", "1",
                "control_timing_off_auto", "1", "security", "1", "security_onoff", "0", "delay", "0", "delay_onoff", "1"};
        for (int i = 0; i < pairs.length; i += 2) {
            expected.put(pairs[i], pairs[i + 1]);
        }
        assertEquals(expected, heard.status);
    }

    @Test
    public void replies_of_the_wrong_length_or_header_or_not_as_expected_are_refused() {
        FanMaxComm comm = comm(false);
        connectedFan(comm);
        IOTComm iot = IOTComm.getInstance(app, null, false, true);

        // This reply lacks the final byte of the valid reply used above, so its length is wrong.
        iot.dataResult("AA:BB==40b012e55ac29e282ca98521");
        // This reply has the same length as the valid one but a different first byte.
        iot.dataResult("AA:BB==41b012e55ac29e282ca9852100");
        iot.dataResult("AA:BB==40");
        assertTrue(iot.sendMessage("A000000000000000000000", "b0ffffffffffffffffffff", false));
        // Four refusals, each reported as -1: the three bad replies and the send whose expected
        // reply differs from what arrives. None of them sets a status map.
        assertEquals(List.of(-1, -1, -1, -1), heard.dataResults);
        assertNull(heard.status);
        // A two-digit frame is refused even though the link is up.
        assertFalse(iot.sendMessage("A0", "", false));
    }

    @Test
    public void timers_are_packed_as_the_fan_unpacks_them_and_read_back() throws Exception {
        FanMaxComm comm = comm(false);
        FanStandIn fan = connectedFan(comm);
        fan.lightMinutes = 90;
        comm.requestDeviceStatus();

        comm.setSleepTimer(true, 300);
        // Digits 16 to 22 are bytes 8 to 10 of the frame the fan last received, where the timer
        // values are packed.
        assertEquals("2CA105", fan.heard.get(fan.heard.size() - 1).substring(16, 22));
        awaitPoll(fan);
        assertEquals("300", heard.status.get("control_timing_on"));
        assertEquals("90", heard.status.get("control_timing_off"));

        comm.setSleepTimer(true, 255);
        idle(250); // frames go out one at a time, 0.2 s apart: a status request may be queued first
        // The fan keeps 254 minutes for a request of 255, and the assertion fixes that result.
        assertEquals(254, fan.sleepMinutes);
        awaitPoll(fan); // the other timer is resent as the last status gave it
        comm.setLightTimer(false, 0);
        idle(250);
        assertEquals(0, fan.lightMinutes);
        assertEquals(254, fan.sleepMinutes);
    }

    @Test
    public void link_failures_are_reported_once_each() throws Exception {
        FanMaxComm comm = comm(false);
        FanStandIn fan = connectedFan(comm);
        IOTComm iot = IOTComm.getInstance(app, null, false, true);

        iot.sendMessage("A5000000", "", false);
        // Five seconds of idle time cover the 5000 ms reply window, so CommTimeout must be the
        // last status.
        idle(5000);
        assertEquals(IOTComm.ConnectStatus.CommTimeout, heard.statuses.get(heard.statuses.size() - 1));

        heard.statuses.clear();
        comm.disconnect();
        assertEquals(List.of(IOTComm.ConnectStatus.Disconnect), heard.statuses);
        assertFalse(fan.heard.isEmpty());

        heard.statuses.clear();
        comm.connect("AA:BB:CC:DD:EE:99");
        // Ten seconds cover the connect timeout for an address where no fan is placed. The empty
        // address that follows must add exactly one UnspecifiedAddress.
        idle(10000);
        comm.connect("");
        assertEquals(List.of(IOTComm.ConnectStatus.ConnectTimeout, IOTComm.ConnectStatus.UnspecifiedAddress), heard.statuses);
    }
}
