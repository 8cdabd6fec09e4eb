/*
 * On upgrade, moves stored settings to their newer form after initClass binds HelperClass to the
 * context. A saved password value becomes the single active goal, and the toolbar flag gets a
 * default.
 */
package com.zalveto.spinachlockscreen.receiver;

import android.content.Context;

import com.zalveto.baselockscreen.BaseOnUpgradeReceiver;
import com.zalveto.helperlib.HelperClass;
import com.zalveto.spinachlockscreen.Goals;
import com.zalveto.spinachlockscreen.LockService;
import com.zalveto.spinachlockscreen.R;

public class OnUpgradeReceiver extends BaseOnUpgradeReceiver {

    @Override
    public Class<?> getServiceClass() {
        return LockService.class;
    }

    @Override
    public void doExtraStuff(Context context) {
        HelperClass.initClass(context);
        if(HelperClass.isFileContainsValue(R.string.FileValuePassword)){
            String activeGoal = HelperClass.readStringFromFile(R.string.FileValuePassword);
            // An empty stored value creates no goal, yet the old key is still deleted below, so
            // this step runs only once.
            if(!"".equals(activeGoal)){
                Goals goals = new Goals();
                goals.add(activeGoal);
                HelperClass.writeStringToFile(R.string.FileValueActiveGoals, goals.toString());
            }
            HelperClass.deleteStringFromFile(R.string.FileValuePassword);
        }
        // Writes true only when the key is missing, so a stored false survives upgrades.
        if(!HelperClass.isFileContainsValue(R.string.FileValueShowToolbar)){
            HelperClass.writeBooleanToFile(R.string.FileValueShowToolbar, true);
        }
    }
}
