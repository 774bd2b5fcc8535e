/*
 * Treats two job bundles as the same when their "extras_instruction_name" strings are equal, with
 * two nulls counting as equal, and their "extras_should_run" flags match. A missing flag reads as
 * false.
 */
package app.scheduling.periodic;

import android.annotation.SuppressLint;
import android.os.Bundle;

import app.job.BundleComparator;

/**
 * Check instruction name and should-run flag is the same for enqueued/extra
 */
@SuppressLint("NewApi")
public class InstructionEqualityChecker implements BundleComparator
{
    @Override
    public boolean matches(Bundle bundle0, Bundle bundle1) {
        String name1 = bundle0.getString("extras_instruction_name");
        String name2 = bundle1.getString("extras_instruction_name");
        boolean shouldRun1 = bundle0.getBoolean("extras_should_run");
        final boolean shouldRun2 = bundle1.getBoolean("extras_should_run");
        boolean b;
        if (((name1 == null) ? (name2 == null) : name1.equals(name2)) && shouldRun1 == shouldRun2) {
            b = true;
        }
        else {
            b = false;
        }

        return b;
    }
}
