/*
 * Shows the outcome of a diagnosis as two rows, network and orch, each with a right or wrong icon
 * and a matching message chosen from the two booleans passed in. After filling the rows it
 * rewrites the layout constraints so the network row lines up with the orch row. The close button
 * then only dismisses, and the dialog hands no value back to its caller.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.lightwan.R;

public class DiagnosisResultDialog extends Dialog{
    public DiagnosisResultDialog(final Context context,boolean isNetwork, boolean isOrch) {
        super(context, R.style.custom_dialog);
        setContentView(R.layout.dlg_diagnosis_result);
        final TextView networkResult = findViewById(R.id.networkResult);
        final TextView orchResult = findViewById(R.id.orchResult);
        final ImageView imageNetworkResult = findViewById(R.id.imageNetworkResult);
        final ImageView imageOrchResult = findViewById(R.id.imageOrchResult);
        final ConstraintLayout layout = findViewById(R.id.diagnosis_layout);
        // Each boolean picks its icon and text independently, so any mix of the two outcomes can
        // be shown, such as network normal with orch not connected.
        if (isNetwork) {
            imageNetworkResult.setImageResource(R.drawable.ic_right);
            networkResult.setText(R.string.network_normal);

        } else {
            imageNetworkResult.setImageResource(R.drawable.ic_wrong);
            networkResult.setText(R.string.network_abnormal);

        }

        if (isOrch) {
            imageOrchResult.setImageResource(R.drawable.ic_right);
            orchResult.setText(R.string.orch_connected);
        } else {
            imageOrchResult.setImageResource(R.drawable.ic_wrong);
            orchResult.setText(R.string.orch_not_connected);
        }

        // Rebuild the constraints of the network row, anchor it to the orch row and apply them
        ConstraintSet set = new ConstraintSet();
        set.clone(layout);
        // Start and end anchors are cleared first so they cannot compete with the LEFT connection
        // added below, leaving the orch row as the only horizontal anchor.
        set.clear(R.id.layoutNetwork, ConstraintSet.START);
        set.clear(R.id.layoutNetwork, ConstraintSet.END);


        // Aligns the network row's left edge with the orch row's left edge (leftToLeft = layoutOrch,
        // leftToRight unset); connect creates the row's entry if it is missing.
        set.connect(R.id.layoutNetwork, ConstraintSet.LEFT, R.id.layoutOrch, ConstraintSet.LEFT);

        // applyTo writes the cloned and edited constraints back onto the layout's children.
        // setConstraintSet(null) then keeps the layout from holding a separate set, so these
        // applied params are what the next pass uses, and requestLayout starts that pass.
        set.applyTo(layout);
        layout.setConstraintSet(null);
        layout.requestLayout();

        final ImageButton button = findViewById(R.id.image_close);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dismiss();
            }
        });

    }
}
