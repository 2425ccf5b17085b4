package com.peldalin.smartgear;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hosts both DSS screens. Button tokens from either screen go to the CAN bus as they are, and
 * each received frame is handed to both screens, which decode only the frames meant for them.
 */
public class MainActivity extends Activity implements
        DSS_User_Fragment.onSomeEventListener_DSS_User_Fragment,
        DSS_Debug_Fragment.onSomeEventListener_DSS_Debug_Fragment {

    CanBus can_bus;

    private DSS_User_Fragment dss_user_fragment;
    private DSS_Debug_Fragment dss_debug_fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        dss_user_fragment = (DSS_User_Fragment) getFragmentManager().findFragmentById(R.id.dss_user_fragment);
        dss_debug_fragment = (DSS_Debug_Fragment) getFragmentManager().findFragmentById(R.id.dss_debug_fragment);

        can_bus = new CanBus(new CanBus.Listener()
        {
            @Override
            public void onReceive(final byte[] can_bus_buffer)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        dss_user_fragment.UpdateDSSUserFragment(can_bus_buffer);
                        dss_debug_fragment.UpdateDSSDebugFragment(can_bus_buffer);
                    }
                });
            }
        });
    }

    @Override
    public void someEvent(String text)
    {
        can_bus.send(text);
    }
}
