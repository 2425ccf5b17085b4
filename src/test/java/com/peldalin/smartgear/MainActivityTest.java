/*
 * Checks MainActivity end to end under Robolectric: it clicks buttons and reads the tokens the
 * activity's can_bus recorded, and it pushes hand-built frames through can_bus.receive so they
 * reach both DSS screens before the view state is asserted. Each test gets a fresh activity from
 * setUp, so sent tokens and screen state never carry over between tests. The receive helper fixes
 * the frame layout that every decoding test relies on.
 */
package com.peldalin.smartgear;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void setUp()
    {
        // setup() takes the activity through create, start and resume, so both fragments are found
        // and can_bus exists before any test runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    //a frame with msg Id 0x076E, data size 7, nID 0x62, the given DID and data from byte 8 on
    private void receive(int did, int... data)
    {
        // Eighteen bytes leave room for ten data bytes at indices 8 to 17, which is exactly what
        // the version frame fills; more data would overflow the array.
        byte[] frame = new byte[18];
        frame[2] = 0x07;
        frame[3] = 0x6E;
        frame[4] = 7;
        frame[5] = 0x62;
        // The DID is stored high byte first, so 0xE002 becomes frame[6] = 0xE0 and frame[7] =
        // 0x02.
        frame[6] = (byte) (did >> 8);
        frame[7] = (byte) did;
        for (int i = 0; i < data.length; i++)
        {
            // The byte cast keeps only the low eight bits, so values such as 0xE8 can be passed as
            // plain ints.
            frame[8 + i] = (byte) data[i];
        }
        activity.can_bus.receive(frame);
    }

    private void click(int... ids)
    {
        for (int id : ids)
        {
            activity.findViewById(id).performClick();
        }
    }

    private String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int stepImage(int id)
    {
        ImageView step = activity.findViewById(id);
        // Returns 0 when the step has no drawable, so 0 means no step image is shown. Otherwise it
        // returns the drawable's resource id, which can be compared with R.drawable constants.
        return step.getDrawable() == null ? 0 : shadowOf(step.getDrawable()).getCreatedFromResId();
    }

    /**
     * Takes the expected selected flags in the same order as the five user buttons.
     */
    private void assertSelected(boolean operation, boolean roof, boolean offroad, boolean stowDelay, boolean deployUnlock)
    {
        assertEquals(operation, activity.findViewById(R.id.operation).isSelected());
        assertEquals(roof, activity.findViewById(R.id.roof).isSelected());
        assertEquals(offroad, activity.findViewById(R.id.offroad).isSelected());
        assertEquals(stowDelay, activity.findViewById(R.id.stow_delay).isSelected());
        assertEquals(deployUnlock, activity.findViewById(R.id.deploy_cdl).isSelected());
    }

    @Test
    public void startsWithBothScreensAndTheirDefaults()
    {
        assertEquals(0, stepImage(R.id.dss_left));
        assertEquals(0, stepImage(R.id.dss_right));
        assertSelected(false, false, false, false, false);
        // Before any frame arrives, each label holds its no-data string.
        assertEquals(activity.getString(R.string.text_stop_delay_no_data), text(R.id.seekbar_1_text));
        assertEquals(activity.getString(R.string.text_antitrap_lim_no_data), text(R.id.seekbar_2_text));
        assertEquals(activity.getString(R.string.software_version_no_data), text(R.id.layout_title));
    }

    @Test
    public void userButtonsSendTheirTokens()
    {
        click(R.id.operation, R.id.roof, R.id.offroad, R.id.stow_delay, R.id.deploy_cdl);
        // The tokens are expected in click order, one per click.
        assertEquals(Arrays.asList("operation", "roof", "offroad", "stow_delay", "deploy_unlock"), activity.can_bus.sent);
    }

    @Test
    public void userFrameSetsModeOptionsAndSteps()
    {
        receive(0xE000, 1, 0x20, 0x02);
        assertSelected(true, true, false, true, false);
        assertEquals(R.drawable.dss_itm_side_step_normal, stepImage(R.id.dss_right));
        assertEquals(R.drawable.dss_itm_side_step_obstructed, stepImage(R.id.dss_left));

        receive(0xE000, 2, 0x01, 0x01);
        assertSelected(true, false, true, false, true);
        assertEquals(R.drawable.dss_itm_side_step_obstructed, stepImage(R.id.dss_right));
        assertEquals(0, stepImage(R.id.dss_left));

        receive(0xE000, 3, 0x12, 0x03);
        assertSelected(true, false, false, false, false);
        assertEquals(0, stepImage(R.id.dss_right));
        assertEquals(R.drawable.dss_itm_side_step_normal, stepImage(R.id.dss_left));

        // With first data byte 0, operation is not selected, while stow delay and deploy unlock
        // are.
        receive(0xE000, 0, 0x12, 0x00);
        assertSelected(false, false, false, true, true);

        // After a 0xE001 frame the user selections still match what the last 0xE000 frame set.
        receive(0xE001, 1, 0x00, 0x03);
        assertSelected(false, false, false, true, true);
        assertEquals(R.drawable.dss_itm_side_step_normal, stepImage(R.id.dss_left));
    }

    @Test
    public void debugButtonsSendTheirTokens()
    {
        click(R.id.param_2_1, R.id.param_2_2, R.id.param_2_1_1, R.id.param_2_1_2, R.id.param_3_1);
        assertEquals(Arrays.asList("lh_deploy", "rh_deploy", "lh_stow", "rh_stow", "calibration"), activity.can_bus.sent);
    }

    @Test
    public void seekBarsShowStopDelayTimesFiftyAndRawAntiTrapLimit()
    {
        ((SeekBar) activity.findViewById(R.id.seekbar_1)).setProgress(4);
        ((SeekBar) activity.findViewById(R.id.seekbar_2)).setProgress(7);
        // Progress 4 is expected to display as 4 × 50 = 200, while the anti-trap bar shows its
        // progress of 7 unchanged.
        assertEquals(activity.getString(R.string.text_stop_delay, 200), text(R.id.seekbar_1_text));
        assertEquals(activity.getString(R.string.text_antitrap_lim, 7), text(R.id.seekbar_2_text));
    }

    @Test
    public void sideFramesFillGaugesStatesAndParameters()
    {
        //left: deployed, 100 counts, 350 (0x15E), CAN ok, roof, FL and RL open, TO inhibit
        receive(0xE002, 0x20, 100, 0x01, 0x5E, 0x80 | 0x10 | 0x05, 0x02);
        // 100 counts fill the bar to 100 and read 4.7 [A].
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.level_1_point)).getProgress());
        assertEquals("4.7 [A]", text(R.id.level_1_value));
        // 350 puts the second bar at 50, half of the 1000 that fills it completely.
        assertEquals(50, ((ProgressBar) activity.findViewById(R.id.level_2_point)).getProgress());
        assertEquals("350", text(R.id.level_2_value));
        assertEquals(activity.getString(R.string.deployed), text(R.id.param_1_1));
        assertEquals(activity.getString(R.string.ok), text(R.id.param_4_2));
        assertEquals(activity.getString(R.string.roof), text(R.id.param_4_1_2));
        assertEquals(activity.getString(R.string.left_open), text(R.id.param_4_2_2));
        assertEquals(activity.getString(R.string.no_inhibit), text(R.id.param_4_3_2));
        assertEquals(activity.getString(R.string.inhibit), text(R.id.param_4_4_2));

        //right: stowed, 200 counts and 1000 (0x3E8) both clamped, enable, all doors, speed inhibit
        receive(0xE001, 0x10, 200, 0x03, 0xE8, 0x80 | 0x30 | 0x0F, 0x01);
        // 200 counts read 9.4 [A], twice the left reading, but the bar stays at its maximum of
        // 100.
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.level_3_point)).getProgress());
        assertEquals("9.4 [A]", text(R.id.level_3_value));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.level_4_point)).getProgress());
        assertEquals("1000", text(R.id.level_4_value));
        assertEquals(activity.getString(R.string.stowed), text(R.id.param_1_2));
        // A right-side frame must not overwrite the left side's deployed state.
        assertEquals(activity.getString(R.string.deployed), text(R.id.param_1_1));
        assertEquals(activity.getString(R.string.enable), text(R.id.param_4_1_2));
        assertEquals(activity.getString(R.string.all_open), text(R.id.param_4_2_2));
        assertEquals(activity.getString(R.string.inhibit), text(R.id.param_4_3_2));
        assertEquals(activity.getString(R.string.no_inhibit), text(R.id.param_4_4_2));

        //left again with the valid bit clear and state 0
        receive(0xE002, 0x00, 0, 0x00, 0x00, 0x30 | 0x0F, 0x00);
        // With the valid bit clear and state 0, the left gauge drops to 0 and the state, roof and
        // door fields show unknown, while CAN status reads nok.
        assertEquals(0, ((ProgressBar) activity.findViewById(R.id.level_1_point)).getProgress());
        assertEquals(activity.getString(R.string.unknown), text(R.id.param_1_1));
        assertEquals(activity.getString(R.string.nok), text(R.id.param_4_2));
        assertEquals(activity.getString(R.string.unknown), text(R.id.param_4_1_2));
        assertEquals(activity.getString(R.string.unknown), text(R.id.param_4_2_2));
    }

    @Test
    public void versionFrameShowsTheSoftwareVersion()
    {
        // Ten characters fill every data byte from index 8 to 17.
        int[] version = new int[10];
        for (int i = 0; i < 10; i++)
        {
            version[i] = "ABCDEFGHIJ".charAt(i);
        }
        receive(0xF188, version);
        // The ten characters are expected to be shown as two, a dot, two, an underscore and the
        // last six.
        assertEquals(activity.getString(R.string.software_version, "AB.CD_EFGHIJ"), text(R.id.layout_title));
    }
}
