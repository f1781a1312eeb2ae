package ua.in.citybus.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
/**
 * Base of the app's dialogs. A dialog shown with the arguments of {@link #createArgs(View)} opens
 * from its anchor view: the window grows out of the anchor's centre. Without them it simply opens.
 */
public class BaseDialogFragment extends DialogFragment {

    public static final String ARG_ANCHOR_X = "anchor_x";
    public static final String ARG_ANCHOR_Y = "anchor_y";
    public static final String ARG_ANCHOR_WIDTH = "anchor_width";
    public static final String ARG_ANCHOR_HEIGHT = "anchor_height";

    /** A new Bundle holding the anchor view's place and size on screen; callers add their own keys. */
    public static Bundle createArgs(View anchor) {
        Bundle args = new Bundle();
        if (anchor != null) {
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            // Position is stored as float and size as int. onStart reads them with matching
            // getters, so change both together.
            args.putFloat(ARG_ANCHOR_X, location[0]);
            args.putFloat(ARG_ANCHOR_Y, location[1]);
            args.putInt(ARG_ANCHOR_WIDTH, anchor.getWidth());
            args.putInt(ARG_ANCHOR_HEIGHT, anchor.getHeight());
        }
        return args;
    }

    public static Bundle createArguments(View anchor) {
        return createArgs(anchor);
    }

    public static Bundle createAnchorArgs(View anchor) {
        return createArgs(anchor);
    }

    private boolean opened;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        // A restored dialog counts as already opened, so the grow animation does not replay after
        // recreation.
        opened = savedInstanceState != null;
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle args = getArguments();
        Dialog dialog = getDialog();
        // Only ARG_ANCHOR_X is tested, because createArgs always puts all four keys together.
        if (opened || args == null || !args.containsKey(ARG_ANCHOR_X) || dialog == null || dialog.getWindow() == null) {
            return;
        }
        opened = true;
        // Centre of the anchor. For example, x 100 with width 48 gives 124.
        float anchorX = args.getFloat(ARG_ANCHOR_X) + args.getInt(ARG_ANCHOR_WIDTH) / 2f;
        float anchorY = args.getFloat(ARG_ANCHOR_Y) + args.getInt(ARG_ANCHOR_HEIGHT) / 2f;
        View decor = dialog.getWindow().getDecorView();
        // The window starts at 20% size before its first frame.
        decor.setScaleX(0.2f);
        decor.setScaleY(0.2f);
        // Posted so the window is laid out and its screen position is known. The pivot is relative
        // to the decor view: an anchor centre at 124 with the decor at 40 gives pivot 84.
        decor.post(() -> {
            int[] location = new int[2];
            decor.getLocationOnScreen(location);
            decor.setPivotX(anchorX - location[0]);
            decor.setPivotY(anchorY - location[1]);
            decor.animate().scaleX(1f).scaleY(1f).setDuration(200).start();
        });
    }
}
