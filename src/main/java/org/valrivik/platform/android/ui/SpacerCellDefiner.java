package org.valrivik.platform.android.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.annimon.stream.function.Function;

import org.valrivik.platform.android.utils.DisplayUtils;

/**
 * A blank row whose height, in dp, comes from its item.
 */
public class SpacerCellDefiner<T> extends CellDefiner<T> {

    public SpacerCellDefiner(Context context, Function<T, Integer> heightDp) {
        super(parent -> new View(parent.getContext()), (item, view) -> view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DisplayUtils.dp2px(context.getResources().getDisplayMetrics().density, heightDp.apply(item)))));
    }
}
