package com.peldalin.smartgear;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

/**
 * User screen for the DSS. It shows the mode, the side-step state and option toggles from frames
 * with service ID 0xE000, and it sends button presses to the host activity as fixed strings.
 */
public class DSS_User_Fragment extends Fragment {

    onSomeEventListener_DSS_User_Fragment someEventListener; //listener implemented by the host activity

    //left ITM step
    private ImageView left_step;
    //right ITM step
    private ImageView right_step;
    //operation mode
    private ImageButton operation;
    //roof mode
    private Button roof;
    //offroad mode
    private Button offroad;
    //stow delay
    private Button stow_delay;
    //deploy cdl
    private Button deploy_unlock;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity); //call the super class method
        try //make sure the activity has implemented the interface
        {
            // Casts the host at attach time so that a missing listener fails right away rather
            // than on the first click.
            someEventListener = (onSomeEventListener_DSS_User_Fragment) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement onSomeEventListener_DSS_User_Fragment");
        }
    }

    interface onSomeEventListener_DSS_User_Fragment
    {
        void someEvent(String text);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.dss_user_fragment, container, false);

        //left step set to default state
        left_step = rootView.findViewById(R.id.dss_left);
        // Resource 0 clears the image, so no step is shown until the first matching frame arrives.
        left_step.setImageResource(0);
        //right step set to default state
        right_step = rootView.findViewById(R.id.dss_right);
        right_step.setImageResource(0);

        //operation mode
        operation= rootView.findViewById(R.id.operation);
        // The tokens "operation", "roof", "offroad", "stow_delay" and "deploy_unlock" must match
        // what the host expects. The selected state of each button is only changed by incoming
        // frames, never by the click itself.
        operation.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                someEventListener.someEvent("operation");
            }
        });

        //roof mode
        roof=rootView.findViewById(R.id.roof);
        roof.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                someEventListener.someEvent("roof");
            }
        });

        //offroad mode
        offroad=rootView.findViewById(R.id.offroad);
        offroad.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                someEventListener.someEvent("offroad");
            }
        });

        //stow delay
        stow_delay=rootView.findViewById(R.id.stow_delay);
        stow_delay.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                someEventListener.someEvent("stow_delay");
            }
        });

        //deploy on unlock
        deploy_unlock=rootView.findViewById(R.id.deploy_cdl);
        deploy_unlock.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                someEventListener.someEvent("deploy_unlock");
            }
        });

        return rootView;
    }

    public void UpdateDSSUserFragment(byte[] can_bus_buffer) //process the received data
    {
        // The same header layout as the debug frames, with the service ID fixed to 0xE000. Bytes
        // 8-10 are read as well, so the buffer must be at least 11 bytes long.
        if ( // check the message header
                ( ( ((can_bus_buffer[2] & 0xFF) << 8) | (can_bus_buffer[3] & 0xFF) ) == 1902 //msg Id is equal to 0x076E
                ) && ((can_bus_buffer[4] & 0xFF) == 7) //check data size is 7
                  && ((can_bus_buffer[5] & 0xFF) == 98) //check nID is 0x62
                    && (((can_bus_buffer[6] & 0xFF) << 8) | (can_bus_buffer[7] & 0xFF)) == 57344 //check DID is 0xE000
        )
        {
            // Value 1 selects operation and roof, 2 selects operation and offroad, and 3 selects
            // operation alone. Any other value deselects all three.
            switch (can_bus_buffer[8] & 0xFF)//dss mode setting
            {
                case 1:
                    operation.setSelected(true);
                    roof.setSelected(true);
                    offroad.setSelected(false);
                    break;

                case 2:
                    operation.setSelected(true);
                    roof.setSelected(false);
                    offroad.setSelected(true);
                    break;

                case 3:
                    operation.setSelected(true);
                    roof.setSelected(false);
                    offroad.setSelected(false);
                    break;

                default:
                    operation.setSelected(false);
                    roof.setSelected(false);
                    offroad.setSelected(false);
                    break;
            }

            // The right step uses the upper nibble, compared unshifted: 0 shows the step as
            // obstructed, 1 (0x10) hides it, and any other value shows it as normal.
            switch ((can_bus_buffer[9] & 0xFF) & 0xF0) //ITM sensor status for side steps
            {
                case 0x00:
                    right_step.setImageResource(R.drawable.dss_itm_side_step_obstructed);//step obstructed
                    break;

                case 0x10:
                    right_step.setImageResource(0);//no step image
                    break;

                default:
                    right_step.setImageResource(R.drawable.dss_itm_side_step_normal);
                    break;
            }

            // The left step uses the lower nibble with the same meaning: 0 shows obstructed, 1
            // hides the image, and any other value shows it as normal.
            switch ((can_bus_buffer[9] & 0xFF) & 0x0F) //ITM sensor status for side steps
            {
                case 0x00:
                    left_step.setImageResource(R.drawable.dss_itm_side_step_obstructed);//step obstructed
                    break;

                case 0x01:
                    left_step.setImageResource(0);//no step image
                    break;

                default:
                    left_step.setImageResource(R.drawable.dss_itm_side_step_normal);
                    break;
            }

            // The sense is inverted, so a clear bit selects the button and a set bit deselects it.
            if ((can_bus_buffer[10] & 0xFF & 0x01)!=0x01) //bit 0 clear = stow delay active
            {
                stow_delay.setSelected(true);
            }
            else
            {
                stow_delay.setSelected(false);
            }

            if ((can_bus_buffer[10] & 0xFF & 0x02)!=0x02) //bit 1 clear = deploy on unlock active
            {
                deploy_unlock.setSelected(true);
            }
            else
            {
                deploy_unlock.setSelected(false);
            }
        }
    }

}
