/*
 * Declares a contract for listing components and for setting one component's state, which can fail
 * with ComponentException.
 */
package component;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public interface ComponentController {

    List getComponents();

    void setComponentState(Context context, ComponentName componentName, int componentFlags) throws ComponentException;
}
