package org.valrivik.plugin.events.android;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Function;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.LinkedList;
import java.util.List;

import org.valrivik.platform.android.ui.Baker;
import org.valrivik.platform.android.ui.CellDefiner;
import org.valrivik.platform.android.utils.BitmapUtils;
import org.valrivik.platform.android.utils.DisplayUtils;
import org.valrivik.platform.android.utils.StringUtils;
import org.valrivik.plugin.events.R;
import org.valrivik.plugin.events.thrift.EventChild2;
import org.valrivik.plugin.events.thrift.EventChildConfig2;
import org.valrivik.plugin.events.thrift.EventThumbnailStyle;

public class CardCellDefiner<T> extends CellDefiner<T> {

    /**
     * Screen-edge margin in dp, subtracted from the screen width before that width is split among
     * cards.
     */
    private static final int EDGE_MARGINS_DP = 12;

    // Constructor parameters:
    private Consumer<T> onClickListener;
    private Picasso picasso;
    /**
     * Maps each list item to the event child whose title, subtitle and thumbnail fill the cell;
     * the binders call it again for every view they bind.
     */
    private Function<T, EventChild2> adapter;
    private DisplayMetrics displayMetrics;
    /**
     * Chooses the layout in the constructor; when it is null none of the three cases matches, so
     * the constructor sets no layout or binder.
     */
    private EventThumbnailStyle thumbnailStyle; // Can be null
    private int cardWidth;
    private int cardHeight; // Can be WRAP_CONTENT (-2)
    private int cardTitleMaxLines;
    private int cardSubtitleMaxLines;
    /**
     * Height-to-width ratio, used only when no fixed height is configured; for example 0.5 on a
     * 522 px card gives a 261 px height.
     */
    private Double heightWidthRatio = null; // Can be null

    // The computed/measured parameters:
    private Integer measuredHeight = null;
    private Integer measuredWidth = null;
    /**
     * Size-dependent bind steps waiting for the first measurement; emptied once they have run.
     */
    private final List<Runnable> todoTasks = new LinkedList<>();
    /**
     * Transform read by the side-thumbnail task when it runs; it starts with size 0 and, for the
     * circle styles, is replaced with one sized to the measured height before queued tasks run.
     */
    private Transformation thumbnailTransformation = BitmapUtils.createCircleTransformation(0);
    /**
     * Inner padding around the thumbnail: 5 dp for both circle styles and 0 otherwise.
     */
    private int imagePadding = 0;

    /**
     * Copies the config fields into locals and fields, fills in defaults, then registers one
     * layout; each config field may be missing on its own.
     */
    public CardCellDefiner(
            Consumer<T> onClickListener,
            Function<T, EventChild2> adapter,
            Picasso picasso,
            EventChildConfig2 config, DisplayMetrics displayMetrics) {
        this.onClickListener = onClickListener;
        this.picasso = picasso;
        this.adapter = adapter;
        this.displayMetrics = displayMetrics;
        // These stay null when config is null or a field is unset, and the defaults below replace
        // them.
        Integer height = null;
        Integer maxLinesTitle = null;
        Integer maxLinesSubtitle = null;
        if (config != null) {
            height = config.height;
            maxLinesTitle = config.maxLinesTitle;
            maxLinesSubtitle = config.maxLinesSubtitle;
            this.thumbnailStyle = config.thumbnailStyle;
            this.heightWidthRatio = config.heightWidthRatio;
        }
        // A null config sizes the card as one without minimum or maximum width.
        this.cardWidth = computeWidth(config);
        // A configured height in dp becomes pixels, so 100 dp at density 3 gives 300 px; otherwise
        // WRAP_CONTENT, which the layout cases test to decide whether to derive height from the
        // ratio.
        this.cardHeight = (height == null) ? ViewGroup.LayoutParams.WRAP_CONTENT : DisplayUtils.dp2px(displayMetrics.density, height);
        // Defaults are two title lines and one subtitle line; a configured 0 hides the text view
        // and its dummy in the binders.
        this.cardTitleMaxLines = (maxLinesTitle == null) ? 2 : maxLinesTitle;
        this.cardSubtitleMaxLines = (maxLinesSubtitle == null) ? 1 : maxLinesSubtitle;
        if (thumbnailStyle == EventThumbnailStyle.CIRCLE_LEFT || thumbnailStyle == EventThumbnailStyle.CIRCLE_TOP) {
            this.imagePadding = DisplayUtils.dp2px(displayMetrics.density, 5);
        }
        // RECTANGLE, CIRCLE_LEFT and NONE share one layout with a side thumbnail; NONE only hides
        // that thumbnail in the binder.
        if (thumbnailStyle == EventThumbnailStyle.RECTANGLE || thumbnailStyle == EventThumbnailStyle.CIRCLE_LEFT || thumbnailStyle == EventThumbnailStyle.NONE) {
            defineCaseCircleLeftRectangleNone();
        } else if (thumbnailStyle == EventThumbnailStyle.FILL_VIEW) {
            defineCaseFillView();
        } else if (thumbnailStyle == EventThumbnailStyle.CIRCLE_TOP) {
            defineCaseCircleTop();
        }
    }

    /**
     * Splits the screen width, minus the edge margins, into as many columns of at least minWidth
     * as fit, then caps each column at maxWidth. At 1080 px and density 3 the margins are 36 px
     * and a 150 dp minWidth is 450 px, so 1044 / 450 gives 2 columns of 522 px, under the 1080 px
     * default cap.
     */
    private int computeWidth(EventChildConfig2 config) {
        int edgeMargins = DisplayUtils.dp2px(displayMetrics.density, EDGE_MARGINS_DP);
        // Math.max keeps one column when minWidth is wider than the available space and the
        // integer division gives 0.
        int numItems = Math.max(1, (config == null || config.minWidth == null) ? 1 : ((displayMetrics.widthPixels - edgeMargins) / DisplayUtils.dp2px(displayMetrics.density, config.minWidth)));
        int width = (displayMetrics.widthPixels - edgeMargins) / numItems;
        int maxWidth = (config == null || config.maxWidth == null) ? displayMetrics.widthPixels : DisplayUtils.dp2px(displayMetrics.density, config.maxWidth);
        return Math.min(width, maxWidth);
    }

    /**
     * Side-thumbnail layout: text views are filled at bind time, while the thumbnail waits for the
     * dummy view's measured height, which becomes both sides of its square.
     */
    private void defineCaseCircleLeftRectangleNone() {
        setBaker(Baker.of(R.layout.events_2_child));
        setUiElementIds(new int[]{
                R.id.events_2_child_title,
                R.id.events_2_child_subtitle,
                R.id.events_2_child_thumbnail,
                R.id.events_2_child_title_dummy,
                R.id.events_2_child_subtitle_dummy,
                R.id.events_2_child_dummy
        });
        // Called once per id in the list above; the child is derived again through the adapter for
        // each view.
        setBinder((id, item, view) -> {
            EventChild2 child = adapter.apply(item);
            if (id == R.id.events_2_child_title) {
                ((TextView) view).setText(child.title);
                ((TextView) view).setMaxLines(this.cardTitleMaxLines);
                view.setVisibility((this.cardTitleMaxLines == 0 || child.title == null) ? View.GONE : View.VISIBLE);
            } else if (id == R.id.events_2_child_subtitle) {
                ((TextView) view).setText(child.subtitle);
                ((TextView) view).setMaxLines(this.cardSubtitleMaxLines);
                view.setVisibility((this.cardSubtitleMaxLines == 0 || child.subtitle == null) ? View.GONE : View.VISIBLE);
            } else if (id == R.id.events_2_child_thumbnail) {
                // Size and transform depend on the first measurement, so the load either runs at
                // once or is deferred.
                if (thumbnailStyle != EventThumbnailStyle.NONE) {
                    Runnable task = () -> {
                        // One measured height sets both width and height; Picasso then
                        // center-crops and resizes the image to that square before applying the
                        // current thumbnailTransformation.
                        int height = this.measuredHeight;
                        ViewGroup.LayoutParams lp = view.getLayoutParams();
                        lp.height = height;
                        lp.width = height;
                        view.setLayoutParams(lp);
                        view.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
                        this.picasso
                                .load(child.thumbnail)
                                .placeholder(R.drawable.sdk_transparent)
                                .error(R.drawable.sdk_transparent)
                                .centerCrop()
                                .resize(height, height)
                                .transform(this.thumbnailTransformation)
                                .into((ImageView) view);
                    };
                    // The check and the enqueue run under the lock that gotMeasuredDimensions
                    // holds while it sets the size and drains the queue, so a task is either run
                    // now or present when the queue is drained.
                    synchronized (this.todoTasks) {
                        if (this.measuredHeight != null) {
                            task.run();
                        } else {
                            this.todoTasks.add(task);
                        }
                    }
                }
                view.setVisibility(thumbnailStyle == EventThumbnailStyle.NONE ? View.GONE : View.VISIBLE);
            } else if (id == R.id.events_2_child_title_dummy) {
                ((TextView) view).setMinLines(this.cardTitleMaxLines);
                view.setVisibility(this.cardTitleMaxLines == 0 ? View.GONE : View.INVISIBLE);
            } else if (id == R.id.events_2_child_subtitle_dummy) {
                ((TextView) view).setMinLines(this.cardSubtitleMaxLines);
                view.setVisibility(this.cardSubtitleMaxLines == 0 ? View.GONE : View.INVISIBLE);
            } else if (id == R.id.events_2_child_dummy) {
                // Each bind adds a listener that removes itself on its first pre-draw;
                // gotMeasuredDimensions keeps only the first report this definer receives.
                view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        view.getViewTreeObserver().removeOnPreDrawListener(this);
                        gotMeasuredDimensions(view.getMeasuredWidth(), view.getMeasuredHeight());
                        // Returning true lets the current draw go ahead.
                        return true;
                    }
                });
            }
        });
        // Applies the computed card width and height to the root view of every cell.
        setMainCellViewBinder((item, view) -> {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.height = cardHeight;
            lp.width = cardWidth;
            view.setLayoutParams(lp);
        });
        setOnClickListener(onClickListener);
    }

    /**
     * Full-image layout: the thumbnail fills the card, and the text container is hidden only when
     * both line limits are 0. The card height is fixed, derived from the ratio, or left to the
     * layout.
     */
    private void defineCaseFillView() {
        setBaker(Baker.of(R.layout.events_2_child_fill_view));
        setUiElementIds(new int[]{
                R.id.events_2_item_head_thumbnail,
                R.id.events_2_item_head_title,
                R.id.events_2_item_head_subtitle,
                R.id.events_2_item_title_container
        });
        setBinder((id, item, view) -> {
            EventChild2 child = adapter.apply(item);
            if (id == R.id.events_2_item_head_title) {
                ((TextView) view).setText(child.title);
                ((TextView) view).setMaxLines(this.cardTitleMaxLines);
                view.setVisibility((this.cardTitleMaxLines == 0) ? View.GONE : View.VISIBLE);
            } else if (id == R.id.events_2_item_head_subtitle) {
                ((TextView) view).setText(child.subtitle);
                ((TextView) view).setMaxLines(this.cardSubtitleMaxLines);
                // The subtitle is also hidden when treatEmptyAsNull returns null for it, while the
                // title above stays visible whenever its line limit is above 0.
                view.setVisibility(this.cardSubtitleMaxLines == 0 || StringUtils.treatEmptyAsNull(child.subtitle) == null ? View.GONE : View.VISIBLE);
            } else if (id == R.id.events_2_item_head_thumbnail) {
                // With no thumbnail nothing is loaded, and a reused view is cleared of the image
                // from an earlier item.
                if (child.thumbnail != null) {
                    this.picasso
                            .load(child.thumbnail)
                            .placeholder(R.drawable.sdk_transparent)
                            .error(R.drawable.sdk_transparent)
                            .into((ImageView) view);
                } else {
                    this.picasso.cancelRequest((ImageView) view);
                    ((ImageView) view).setImageResource(R.drawable.sdk_transparent);
                }
            } else if (id == R.id.events_2_item_title_container) {
                view.setVisibility(this.cardTitleMaxLines == 0 && this.cardSubtitleMaxLines == 0 ? View.GONE : View.VISIBLE);
            }
        });
        setMainCellViewBinder((item, view) -> {
            // Click handling is set on the root view here rather than through setOnClickListener.
            view.setOnClickListener((v) -> onClickListener.accept(item));
            CardView cardView = view.findViewById(R.id.events_2_fill_view_card);
            // The root's first pre-draw supplies the measured width that a MATCH_PARENT card needs
            // for its ratio height.
            view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                    gotMeasuredDimensions(view.getMeasuredWidth(), view.getMeasuredHeight());
                    return true;
                }
            });
            // The width always comes from cardWidth; the branches below decide the height.
            ViewGroup.LayoutParams lp = cardView.getLayoutParams();
            lp.width = this.cardWidth;
            if (this.cardHeight != ViewGroup.LayoutParams.WRAP_CONTENT) {
                // If the height is set in dp, then apply it immediately:
                lp.height = this.cardHeight;
                cardView.setLayoutParams(lp);
            } else if (this.heightWidthRatio != null) {
                // Otherwise derive the card height from its width and the ratio,
                // waiting for the measured width if the card matches its parent.
                if (this.cardWidth == ViewGroup.LayoutParams.MATCH_PARENT) {
                    Runnable task = () -> {
                        ViewGroup.LayoutParams cardParams = cardView.getLayoutParams();
                        // The height is the ratio times the measured width, truncated to int: 0.75
                        // on a 1000 px width gives 750 px. The width is set to the measured value
                        // too.
                        cardParams.height = (int) (this.heightWidthRatio * this.measuredWidth);
                        cardParams.width = this.measuredWidth;
                        cardView.setLayoutParams(cardParams);
                    };
                    synchronized (this.todoTasks) {
                        if (this.measuredWidth != null) {
                            task.run();
                        } else {
                            this.todoTasks.add(task);
                        }
                    }
                } else if (this.cardWidth >= 0) {
                    lp.height = (int) (this.heightWidthRatio * this.cardWidth);
                    cardView.setLayoutParams(lp);
                }
            } else {
                // With neither a fixed height nor a ratio, only the width is applied and the
                // height stays as the layout defines it.
                cardView.setLayoutParams(lp);
            }
        });
    }

    /**
     * Circle-on-top layout: the root gets the card size, and the round photo is sized from the
     * fixed height, from the ratio times the card width, or from its own layout height.
     */
    private void defineCaseCircleTop() {
        setBaker(Baker.of(R.layout.events_2_child_circle_top));
        setUiElementIds(new int[]{
                R.id.events_2_item_head_thumbnail,
                R.id.events_2_item_head_title,
                R.id.events_2_item_head_subtitle,
                R.id.events_2_item_title_dummy,
                R.id.events_2_item_subtitle_dummy
        });
        setBinder((id, item, view) -> {

            EventChild2 child = adapter.apply(item);
            if (id == R.id.events_2_item_head_title) {
                ((TextView) view).setText(child.title);
                ((TextView) view).setMaxLines(this.cardTitleMaxLines);
                view.setVisibility((this.cardTitleMaxLines == 0) ? View.GONE : View.VISIBLE);
            } else if (id == R.id.events_2_item_head_subtitle) {
                ((TextView) view).setText(child.subtitle);
                ((TextView) view).setMaxLines(this.cardSubtitleMaxLines);
                view.setVisibility((this.cardSubtitleMaxLines == 0) ? View.GONE : View.VISIBLE);
            } else if (id == R.id.events_2_item_head_thumbnail) {
                // A fixed card height is used as the photo size as it is; this branch does not
                // change the photo's layout params or padding.
                if (this.cardHeight != ViewGroup.LayoutParams.WRAP_CONTENT) {
                    // If the height is set in dp, then apply it immediately:
                    setPhoto(child, this.cardHeight, view);
                } else if (this.heightWidthRatio != null) {
                    // Otherwise derive the photo size from the card width and the ratio,
                    // waiting for the measured width if the card matches its parent.
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    if (this.cardWidth == ViewGroup.LayoutParams.MATCH_PARENT) {
                        Runnable task = () -> {
                            // The square side is the measured root width times the ratio, for
                            // example 1000 px × 0.4 = 400 px.
                            int size = (int) (this.measuredWidth * this.heightWidthRatio);
                            lp.height = size;
                            lp.width = size;
                            view.setLayoutParams(lp);
                            view.setPadding(this.imagePadding, this.imagePadding, this.imagePadding, this.imagePadding);
                            setPhoto(child, size, view);
                        };
                        synchronized (this.todoTasks) {
                            if (this.measuredWidth != null) {
                                task.run();
                            } else {
                                this.todoTasks.add(task);
                            }
                        }
                    } else if (this.cardWidth >= 0) {
                        int size = (int) (this.heightWidthRatio * this.cardWidth);
                        lp.width = size;
                        lp.height = size;
                        view.setLayoutParams(lp);
                        view.setPadding(this.imagePadding, this.imagePadding, this.imagePadding, this.imagePadding);
                        setPhoto(child, size, view);
                    }
                } else {
                    // With neither height nor ratio, the photo's own layout height becomes both
                    // the resize size and the circle size.
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    setPhoto(child, lp.height, view);
                }
            } else if (id == R.id.events_2_item_title_dummy) {
                ((TextView) view).setMinLines(this.cardTitleMaxLines);
                view.setVisibility(this.cardTitleMaxLines == 0 ? View.GONE : View.INVISIBLE);
            } else if (id == R.id.events_2_item_subtitle_dummy) {
                ((TextView) view).setMinLines(this.cardSubtitleMaxLines);
                view.setVisibility(this.cardSubtitleMaxLines == 0 ? View.GONE : View.INVISIBLE);
            }
        });
        setMainCellViewBinder((item, view) -> {
            // The application's onClickListener:
            view.setOnClickListener((v) -> onClickListener.accept(item));
            // Set the layout parameters of the card view:
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            lp.height = this.cardHeight;
            lp.width = this.cardWidth;
            view.setLayoutParams(lp);
            // Get the size of the view when it will be drawn and create the square photo:
            view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                    // The root's first pre-draw supplies the measured width that MATCH_PARENT
                    // ratio photos wait for.
                    gotMeasuredDimensions(view.getMeasuredWidth(), view.getMeasuredHeight());
                    return true;
                }
            });
        });
    }

    /**
     * Loads the thumbnail center-cropped to a size × size square and clipped by a circle transform
     * built for that size, showing a transparent drawable while loading and on error.
     */
    private void setPhoto(EventChild2 child, int size, View photo) {
        if (child.thumbnail != null) {
            Transformation circleTransform = BitmapUtils.createCircleTransformation(size);
            this.picasso
                    .load(child.thumbnail)
                    .placeholder(R.drawable.sdk_transparent)
                    .error(R.drawable.sdk_transparent)
                    .centerCrop()
                    .resize(size, size)
                    .transform(circleTransform)
                    .into((ImageView) photo);
        } else {
            // A reused view is cleared of the image from an earlier item
            this.picasso.cancelRequest((ImageView) photo);
            ((ImageView) photo).setImageResource(R.drawable.sdk_transparent);
        }
    }

    /**
     * Called on the pre-draw of a bound view; once both sizes are set, later reports return at
     * once, so whichever view draws first sizes every card.
     */
    private void gotMeasuredDimensions(int measuredWidth, int measuredHeight) {
        synchronized (this.todoTasks) {
            if (this.measuredWidth != null && this.measuredHeight != null) {
                return;
            }
            this.measuredWidth = measuredWidth;
            this.measuredHeight = measuredHeight;
            if (thumbnailStyle == EventThumbnailStyle.CIRCLE_LEFT || thumbnailStyle == EventThumbnailStyle.CIRCLE_TOP) {
                // The circle transform is rebuilt for the measured height before the queue runs,
                // so deferred side-thumbnail loads use it and not the initial size-0 one.
                this.thumbnailTransformation = BitmapUtils.createCircleTransformation(this.measuredHeight);
            }
            // Tasks run on the calling thread while the lock is held; a binder that arrives
            // meanwhile waits, then finds the size set and runs its task directly.
            for (Runnable task : this.todoTasks) {
                task.run();
            }
            // Emptied so the same tasks never run twice; later binds run their tasks directly
            // because the size is now set.
            this.todoTasks.clear();
        }
    }
}
