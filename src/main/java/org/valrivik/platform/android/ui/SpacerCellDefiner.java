package org.valrivik.platform.android.ui;

import android.content.Context;
import android.view.ViewGroup;

import com.annimon.stream.function.Function;

import org.valrivik.platform.android.R;
import org.valrivik.platform.android.utils.DisplayUtils;

/**
 * A blank row whose height, in dp, comes from its item.
 */
public class SpacerCellDefiner<T> extends CellDefiner<T> {

    public SpacerCellDefiner(Context context, Function<T, Integer> heightDp) {
        // Inflated, so that the list's layout manager gives it layout params of its own kind
        super(Baker.of(R.layout.sdk_spacer), (item, view) -> {
            // Since the view is inflated with its parent, these params exist and are of the list's
            // kind.
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // For example, 8 dp at density 2.75 gives 22 px.
            params.height = DisplayUtils.dp2px(context.getResources().getDisplayMetrics().density, heightDp.apply(item));
            // Set again so that the new height is laid out.
            view.setLayoutParams(params);
        });
    }
}
