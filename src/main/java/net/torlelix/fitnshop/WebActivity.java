/*
 * Shows a single web page in a WebViewFragment. The URL comes from the extra_url extra, or is an
 * empty string when that extra is missing. Any back-stack entries are cleared before the fragment
 * goes into the container.
 */
package net.torlelix.fitnshop;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fitnshop.fixou.R;

import net.torlelix.fitnshop.home.WebViewFragment;

public class WebActivity extends Activity {
    private final String tag = WebActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_web);
        
        Intent intent = getIntent();
        String url = "";
        if(intent != null && intent.hasExtra("extra_url")) {
            url = intent.getStringExtra("extra_url");
        }
        
        clearFragmentStack();
        
        // The fragment is swapped in under its own tag and is not added to the back stack.
        WebViewFragment fragment = new WebViewFragment(url, false);
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.replace(R.id.layout_fragment_container, fragment, fragment.getFragmentTag());
        transaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 이머시브 모드 적용
        DeviceUtils.setImmersiveMode(this);
    }
    
    /**
     * Pops the back stack one entry at a time, each time reading the bottom entry (index 0) and
     * finding its fragment by the entry's name used as a tag. The removals are queued in one
     * transaction, begun before the pops and committed at the end.
     */
    private void clearFragmentStack() {
        Log.d(tag, "ClearFragmentStack");
        
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction(); 
        int backStackSize = manager.getBackStackEntryCount();
        if (backStackSize > 0) {
            Log.e(tag, "Remaing stack size(before) : " + backStackSize);
            
            String stackFragmentTag;
            
            // The loop count is fixed at the starting size, e.g. 3 entries give 3 pops, because
            // popBackStackImmediate shrinks the stack as it goes.
            for (int index = 0; index < backStackSize; index++) {
                stackFragmentTag = manager.getBackStackEntryAt(0).getName();
                
                Fragment stackFragment = manager.findFragmentByTag(stackFragmentTag);
                Log.e(tag, "Remove remaing stackFragment : " + stackFragment.getTag());
                manager.popBackStackImmediate();
                transaction.remove(stackFragment);
            }
            
            Log.e(tag, "Remaing stack size(after) : " + manager.getBackStackEntryCount());
        }                        
        transaction.commit();
    }
}
