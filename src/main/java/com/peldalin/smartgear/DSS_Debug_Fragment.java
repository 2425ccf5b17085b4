/*
 * Builds a diagnostic screen that turns taps on text views into command words for the host
 * activity and decodes raw received frames into gauges, state labels and a version string.
 * onAttach casts the host activity to the nested listener interface. onCreateView inflates the
 * layout, caches each view in a field and wires the click and seek-bar handlers. The host then
 * feeds buffers to UpdateDSSDebugFragment, which checks a fixed header in bytes 2 to 5 and
 * branches on the 16-bit identifier in bytes 6 and 7 to a left-side, right-side or version
 * decoder. The view fields stay null until onCreateView has run, so updates must come after it,
 * and the CAN, mode, door and inhibition labels are written by both side decoders, so whichever
 * side frame arrives last sets them.
 */
package com.peldalin.smartgear;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public class DSS_Debug_Fragment extends Fragment {

    /**
     * Assigned in onAttach, which runs before onCreateView, so it is set before any click handler
     * below can use it.
     */
    onSomeEventListener_DSS_Debug_Fragment someEventListener; //listener implemented by the host activity

    //gauge definitions
    ProgressBar gauge_1;
    /**
     * gauge_1 and gauge_2 with their value labels show the two readings from the left-side frame;
     * gauge_3 and gauge_4 show the same two readings from the right-side frame.
     */
    ProgressBar gauge_2;
    ProgressBar gauge_3;
    ProgressBar gauge_4;
    TextView gauge_value_1;
    TextView gauge_value_2;
    TextView gauge_value_3;
    TextView gauge_value_4;

    //left state
    TextView left_state;
    //right state
    TextView right_state;

    //left deploy button
    TextView lh_deploy;
    //right deploy button
    TextView rh_deploy;

    //left stow button
    TextView lh_stow;
    //right stow button
    TextView rh_stow;

    //calibration button
    TextView calibration;

    //parameters
    TextView can_com;
    /**
     * These labels, like can_com, belong to neither side: the left and right decoders both
     * overwrite them.
     */
    TextView dss_mode;
    TextView door_state;
    TextView speed_inh;
    TextView to_inh;

    //seek bars
    SeekBar stop_delay;
    /**
     * The seek bars only drive their own label text here; UpdateDSSDebugFragment never reads their
     * positions.
     */
    SeekBar antitrap_lim;
    TextView stop_delay_text;
    TextView antitrap_lim_text;

    //software version
    TextView sw_version;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity); //call the super class method
        try //make sure the activity has implemented the interface
        {
            // A host that does not implement the interface fails here at attach time, with a
            // message naming the required interface, instead of failing later at the first tap.
            someEventListener = (onSomeEventListener_DSS_Debug_Fragment) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement onSomeEventListener_DSS_Debug_Fragment");
        }
    }

    /**
     * The single callback carries a command word; the handlers in onCreateView send "lh_deploy",
     * "rh_deploy", "lh_stow", "rh_stow" or "calibration", so the host must match these exact
     * strings.
     */
    interface onSomeEventListener_DSS_Debug_Fragment
    {
        void someEvent(String text);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself, and a view that already has a parent cannot be added again.
        View rootView = inflater.inflate(R.layout.dss_debug_fragment, container, false);

        //gauge definitions
        gauge_1 = rootView.findViewById(R.id.level_1_point);
        gauge_2 = rootView.findViewById(R.id.level_2_point);
        gauge_3 = rootView.findViewById(R.id.level_3_point);
        gauge_4 = rootView.findViewById(R.id.level_4_point);
        gauge_value_1 = rootView.findViewById(R.id.level_1_value);
        gauge_value_2 = rootView.findViewById(R.id.level_2_value);
        gauge_value_3 = rootView.findViewById(R.id.level_3_value);
        gauge_value_4 = rootView.findViewById(R.id.level_4_value);

        //left state
        left_state = rootView.findViewById(R.id.param_1_1);
        //right state
        right_state = rootView.findViewById(R.id.param_1_2);

        //left deploy button
        lh_deploy = rootView.findViewById(R.id.param_2_1);
        // Each tappable text view sends a fixed word and nothing else; the host decides what the
        // tap does.
        lh_deploy.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                someEventListener.someEvent("lh_deploy");
            }
        });

        //right deploy button
        rh_deploy = rootView.findViewById(R.id.param_2_2);
        rh_deploy.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                someEventListener.someEvent("rh_deploy");
            }
        });

        //left stow button
        lh_stow = rootView.findViewById(R.id.param_2_1_1);
        lh_stow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                someEventListener.someEvent("lh_stow");
            }
        });

        //right stow button
        rh_stow = rootView.findViewById(R.id.param_2_1_2);
        rh_stow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                someEventListener.someEvent("rh_stow");
            }
        });

        //calibration button
        calibration = rootView.findViewById(R.id.param_3_1);
        calibration.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                someEventListener.someEvent("calibration");
            }
        });

        //parameters
        can_com = rootView.findViewById(R.id.param_4_2);
        dss_mode = rootView.findViewById(R.id.param_4_1_2);
        door_state = rootView.findViewById(R.id.param_4_2_2);
        speed_inh=rootView.findViewById(R.id.param_4_3_2);
        to_inh = rootView.findViewById(R.id.param_4_4_2);

        //seek bars
        stop_delay_text  = rootView.findViewById(R.id.seekbar_1_text);
        antitrap_lim_text= rootView.findViewById(R.id.seekbar_2_text);
        //default seekbar text
        stop_delay_text.setText(R.string.text_stop_delay_no_data);
        antitrap_lim_text.setText(R.string.text_antitrap_lim_no_data);
        //stop delay
        stop_delay       = rootView.findViewById(R.id.seekbar_1);
        stop_delay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser)
            {
                // progressValue and getProgress() give the same number here; the label shows it
                // times 50, so progress 4 puts 200 into the text_stop_delay format.
                stop_delay_text.setText(String.format(Locale.getDefault(), getString(R.string.text_stop_delay), seekBar.getProgress() * 50)); //each progress step is 50
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        //anti trap limit
        antitrap_lim     = rootView.findViewById(R.id.seekbar_2);
        antitrap_lim.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser)
            {
                // Unlike the stop delay, the raw progress goes into the text unscaled, so progress
                // 4 shows as 4.
                antitrap_lim_text.setText(String.format(Locale.getDefault(), getString(R.string.text_antitrap_lim), seekBar.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });

        //software version
        sw_version = rootView.findViewById(R.id.layout_title);
        // This placeholder stays until a frame with identifier 0xF188 reaches
        // UpdateDSSDebugFragment.
        sw_version.setText(R.string.software_version_no_data);

        return rootView;
    }

    /**
     * Reads fixed offsets without a length check, so a side frame needs at least 14 bytes and a
     * version frame at least 18, or an ArrayIndexOutOfBoundsException is thrown. It changes views,
     * so it has to run on the main thread and after onCreateView. Frames that fail the header test
     * change nothing.
     */
    public void UpdateDSSDebugFragment(byte[] can_bus_buffer) //process the received data
    {
        // Bytes 2 and 3 form a big-endian identifier: 0x07 and 0x6E give (7 << 8) | 110 = 1902.
        // Each byte is masked with 0xFF because Java bytes are signed, and a byte such as 0xE0
        // would otherwise sign-extend to a negative int and never match.
        if ( // check the msg_id is 0x076E (1902)
                ( ( ((can_bus_buffer[2] & 0xFF) << 8) | (can_bus_buffer[3] & 0xFF) ) == 1902
                ) && ((can_bus_buffer[4] & 0xFF) == 7) //check data size is 7
                  && ((can_bus_buffer[5] & 0xFF) == 98)) //check nID is 0x62
        {
            // Bytes 6 and 7 form a second identifier in the same way: 0xE0 and 0x02 give 57344 + 2
            // = 57346. The three identifier tests below are separate ifs, but one value can match
            // at most one of them.
            if (((((can_bus_buffer[6] & 0xFF) << 8) | (can_bus_buffer[7] & 0xFF)) == 57346)) //left side service ID is 0xE002
            {
                // A 12-bit value from the low nibble of byte 8 and all of byte 9; the high nibble
                // of byte 8 is kept for the state switch. For byte 8 = 0x23 and byte 9 = 0x10 the
                // value is (3 << 8) | 16 = 784 and the state nibble is 2.
                int current = ((can_bus_buffer[8] & 0x0F) << 8) | (can_bus_buffer[9] & 0xFF);
                // Values 1 to 100 go straight into the bar in green, larger values are clamped to
                // 100 and drawn red, and 0 empties the bar without touching its drawable, so it
                // keeps its last colour.
                if (current > 0 & current <= 100)
                {
                    gauge_1.setProgress(current);
                    gauge_1.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_level_green));
                }
                else if (current > 100)
                {
                    gauge_1.setProgress(100);
                    gauge_1.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_level_red));
                }
                else
                {
                    gauge_1.setProgress(0);
                }
                // The label shows the raw value times 0.047 with one decimal, so raw 100 reads as
                // 4.7 [A]; the decimal separator follows the default locale.
                gauge_value_1.setText(String.format(Locale.getDefault(), "%.1f [A]", current * 0.047));

                current=((can_bus_buffer[10] & 0x0F) << 8) | (can_bus_buffer[11] & 0xFF);
                // This second reading is scaled into the bar's 0 to 100 by integer division by 7:
                // 350 gives 50, 6 gives 0, and anything above 700 is clamped to 100. Both non-zero
                // branches use the green drawable.
                if (current > 0 & current <= 700)
                {
                    gauge_2.setProgress(current / 7);
                    gauge_2.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_level_green));
                }
                else if (current > 700)
                {
                    gauge_2.setProgress(100);
                    gauge_2.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_level_green));
                }
                else
                {
                    gauge_2.setProgress(0);
                }
                // The label shows the raw number, not the scaled bar value.
                gauge_value_2.setText(String.format(Locale.getDefault(), "%d", current));

                // 1 = stowed
                // 2 = deployed
                // 3 = stowing
                // 4 = deploying
                //read the status from the upper nibble of byte 8
                switch ((can_bus_buffer[8] & 0xF0) >> 4)
                {
                    case 1:
                        left_state.setText(R.string.stowed);
                        break;

                    case 2:
                        left_state.setText(R.string.deployed);
                        break;

                    case 3:
                        left_state.setText(R.string.stowing);
                        break;

                    case 4:
                        left_state.setText(R.string.deploying);
                        break;

                    // The shifted nibble can be 0 to 15; only 1 to 4 have a state of their own,
                    // and every other value shows unknown.
                    default:
                        left_state.setText(R.string.unknown);
                        break;
                }

                // When bit 7 of byte 12 is clear, the CAN, mode and door labels are set to fault
                // or unknown, but the two inhibition labels are left alone and keep whatever an
                // earlier frame set.
                if ((can_bus_buffer[12] & 0x80) != 0x80) // if MSB of 12th byte = 0 (signal invalid)
                {
                    can_com.setText(R.string.nok);
                    dss_mode.setText(R.string.unknown);
                    door_state.setText(R.string.unknown);
                }
                else
                {
                    can_com.setText(R.string.ok);
                    // Bits 4 and 5 give four possible values; 0x00, with neither bit set, falls to
                    // the default and shows disable.
                    switch (can_bus_buffer[12] & 0x30)
                    {
                        case 0x10:
                            dss_mode.setText(R.string.roof);
                            break;
                        case 0x20:
                            dss_mode.setText(R.string.offroad);
                            break;
                        case 0x30:
                            dss_mode.setText(R.string.enable);
                            break;
                        default:
                            dss_mode.setText(R.string.disable);
                            break;
                    }

                    // bit 1 = fl / bit 2 = fr / bit 3 = rl / bit 4 = rr
                    switch (can_bus_buffer[12] & 0x0F)
                    {
                        case 1:
                            door_state.setText(R.string.fl_open);
                            break;

                        case 2:
                            door_state.setText(R.string.fr_open);
                            break;

                        case 3:
                            door_state.setText(R.string.front_open);
                            break;

                        case 4:
                            door_state.setText(R.string.rl_open);
                            break;

                        case 5:
                            door_state.setText(R.string.left_open);
                            break;

                        case 6:
                            door_state.setText(R.string.fr_rl_open);
                            break;

                        case 7:
                            door_state.setText(R.string.fl_fr_rl_open);
                            break;

                        case 8:
                            door_state.setText(R.string.rr_open);
                            break;

                        case 9:
                            door_state.setText(R.string.fl_rr_open);
                            break;

                        case 10:
                            door_state.setText(R.string.right_open);
                            break;

                        case 11:
                            door_state.setText(R.string.fl_fr_rr_open);
                            break;

                        case 12:
                            door_state.setText(R.string.rear_open);
                            break;

                        case 13:
                            door_state.setText(R.string.fl_rl_rr_open);
                            break;

                        case 14:
                            door_state.setText(R.string.fr_rl_rr_open);
                            break;

                        case 15:
                            door_state.setText(R.string.all_open);
                            break;

                        // Cases 1 to 15 cover every non-zero door nibble, so the default is
                        // reached only for 0, with no door bit set. Combined cases read the bits
                        // together: 5 is 0b0101, the first and third bits, so fl and rl give
                        // left_open.
                        default:
                            door_state.setText(R.string.all_closed);
                            break;
                    }

                    //SPEED INHIBITION STATE
                    switch (can_bus_buffer[13] & 0x01)
                    {
                        // The 0x01 mask leaves only 0 or 1, so these two cases cover every frame
                        // and the default never runs.
                        case 0:
                            speed_inh.setText(R.string.no_inhibit);
                            break;

                        case 1:
                            speed_inh.setText(R.string.inhibit);
                            break;

                        default:
                            speed_inh.setText(R.string.unknown);
                            break;
                    }

                    //TO INHIBITION STATE
                    switch (can_bus_buffer[13] & 0x02)
                    {
                        // Masking with 0x02 gives 0 or 2, never 1, which is why the inhibit case
                        // is 2.
                        case 0:
                            to_inh.setText(R.string.no_inhibit);
                            break;

                        case 2:
                            to_inh.setText(R.string.inhibit);
                            break;

                        default:
                            to_inh.setText(R.string.unknown);
                            break;
                    }
                }
            }
            // The right-side decoder repeats the left one with gauge_3, gauge_4 and right_state,
            // and writes the same shared CAN, mode, door and inhibition labels, replacing what the
            // last left frame put there.
            if (((((can_bus_buffer[6] & 0xFF) << 8) | (can_bus_buffer[7] & 0xFF)) == 57345)) //right side service ID is 0xE001
            {
                int current = ((can_bus_buffer[8] & 0x0F) << 8) | (can_bus_buffer[9] & 0xFF);
                if (current > 0 & current <= 100)
                {
                    gauge_3.setProgress(current);
                    gauge_3.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_level_green));
                }
                else if (current > 100)
                {
                    gauge_3.setProgress(100);
                    gauge_3.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_level_red));
                }
                else
                {
                    gauge_3.setProgress(0);
                }
                // Same 0.047 scaling and one-decimal format as the left current label.
                gauge_value_3.setText(String.format(Locale.getDefault(), "%.1f [A]", current * 0.047));

                current=((can_bus_buffer[10] & 0x0F) << 8) | (can_bus_buffer[11] & 0xFF);
                if (current > 0 & current <= 700)
                {
                    // Same scaling as the left side: raw 700 fills the bar and raw 7 shows as 1.
                    gauge_4.setProgress(current / 7);
                    gauge_4.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_level_green));
                }
                else if (current > 700)
                {
                    gauge_4.setProgress(100);
                    gauge_4.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_level_green));
                }
                else
                {
                    gauge_4.setProgress(0);
                }
                gauge_value_4.setText(String.format(Locale.getDefault(), "%d", current));

                // 1 = stowed
                // 2 = deployed
                // 3 = stowing
                // 4 = deploying
                //read the status from the upper nibble of byte 8
                switch ((can_bus_buffer[8] & 0xF0) >> 4)
                {
                    case 1:
                        right_state.setText(R.string.stowed);
                        break;

                    case 2:
                        right_state.setText(R.string.deployed);
                        break;

                    case 3:
                        right_state.setText(R.string.stowing);
                        break;

                    case 4:
                        right_state.setText(R.string.deploying);
                        break;

                    default:
                        right_state.setText(R.string.unknown);
                        break;
                }

                // As on the left, a clear bit 7 leaves speed_inh and to_inh as they were.
                if ((can_bus_buffer[12] & 0x80) != 0x80) // if MSB of 12th byte = 0 (signal invalid)
                {
                    can_com.setText(R.string.nok);
                    dss_mode.setText(R.string.unknown);
                    door_state.setText(R.string.unknown);
                }
                else
                {
                    can_com.setText(R.string.ok);
                    switch (can_bus_buffer[12] & 0x30)
                    {
                        case 0x10:
                            dss_mode.setText(R.string.roof);
                            break;
                        case 0x20:
                            dss_mode.setText(R.string.offroad);
                            break;
                        case 0x30:
                            dss_mode.setText(R.string.enable);
                            break;
                        default:
                            dss_mode.setText(R.string.disable);
                            break;
                    }
                    // bit 1 = fl / bit 2 = fr / bit 3 = rl / bit 4 = rr
                    switch (can_bus_buffer[12] & 0x0F)
                    {
                        case 1:
                            door_state.setText(R.string.fl_open);
                            break;

                        case 2:
                            door_state.setText(R.string.fr_open);
                            break;

                        case 3:
                            door_state.setText(R.string.front_open);
                            break;

                        case 4:
                            door_state.setText(R.string.rl_open);
                            break;

                        case 5:
                            door_state.setText(R.string.left_open);
                            break;

                        case 6:
                            door_state.setText(R.string.fr_rl_open);
                            break;

                        case 7:
                            door_state.setText(R.string.fl_fr_rl_open);
                            break;

                        case 8:
                            door_state.setText(R.string.rr_open);
                            break;

                        case 9:
                            door_state.setText(R.string.fl_rr_open);
                            break;

                        case 10:
                            door_state.setText(R.string.right_open);
                            break;

                        case 11:
                            door_state.setText(R.string.fl_fr_rr_open);
                            break;

                        case 12:
                            door_state.setText(R.string.rear_open);
                            break;

                        case 13:
                            door_state.setText(R.string.fl_rl_rr_open);
                            break;

                        case 14:
                            door_state.setText(R.string.fr_rl_rr_open);
                            break;

                        case 15:
                            door_state.setText(R.string.all_open);
                            break;

                        default:
                            door_state.setText(R.string.all_closed);
                            break;
                    }

                    //SPEED INHIBITION STATE
                    switch (can_bus_buffer[13] & 0x01)
                    {
                        case 0:
                            speed_inh.setText(R.string.no_inhibit);
                            break;

                        case 1:
                            speed_inh.setText(R.string.inhibit);
                            break;

                        default:
                            speed_inh.setText(R.string.unknown);
                            break;
                    }

                    //TO INHIBITION STATE
                    switch (can_bus_buffer[13] & 0x02)
                    {
                        case 0:
                            to_inh.setText(R.string.no_inhibit);
                            break;

                        case 2:
                            to_inh.setText(R.string.inhibit);
                            break;

                        default:
                            to_inh.setText(R.string.unknown);
                            break;
                    }
                }
            }

            //display DSS software version
            if (((((can_bus_buffer[6] & 0xFF) << 8) | (can_bus_buffer[7] & 0xFF)) == 61832)) //DSS software version DID (0xF188)
            {
                // The ten bytes at offsets 8 to 17 are copied, then turned into text with the
                // platform default charset.
                byte[] dss_sw = new byte[10];
                for(int i=0;i<10;i++)
                {
                    dss_sw[i]=can_bus_buffer[i+8];
                }
                String v1=new String(dss_sw);
                // Inserts a dot after the first two characters, then an underscore after the fifth
                // character of the new string, so ABCDEFGHIJ becomes AB.CDEFGHIJ and then
                // AB.CD_EFGHIJ.
                v1=v1.substring(0,2)+"."+v1.substring(2);
                v1=v1.substring(0,5)+"_"+v1.substring(5);
                // The built text is passed as the argument to the software_version format string.
                sw_version.setText(String.format(Locale.getDefault(), getString(R.string.software_version), v1));
            }
        }
    }
}
