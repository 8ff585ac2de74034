/*
 * Shows a document's pages in a ViewPager, one ImageView per page, each filled with a thumbnail
 * fetched through the PrintWorker with DownloadThumbCall. onCreate must run before onCreateView,
 * because the adapter reads documentId, pageCount and worker, which are set there. Every page's
 * download subscription goes into one CompositeSubscription. That subscription is cleared when the
 * view is destroyed, so late results stop reaching pages of the old view. The action bar title
 * follows the selected page.
 */
package org.valrivik.plugin.cloudprint.android;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.io.ObservableRawCall;
import org.valrivik.plugin.cloudprint.R;
import org.valrivik.plugin.cloudprint.android.io.DownloadThumbCall;
import org.valrivik.plugin.cloudprint.android.io.DownloadThumbRequest;

import rx.subscriptions.CompositeSubscription;

/**
 * The pages of a document (arguments DOCUMENT_ID and PAGE_COUNT) as the printer will print them,
 * one page per swipe.
 */
public class PreviewPagerFragment extends ValriVikFragment {

    /**
     * Holds the thumbnail subscription of every page the adapter creates. onDestroyView clears it
     * rather than unsubscribing it, so it can take new subscriptions when the view is recreated.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    private PrintWorker worker;
    private long documentId;
    private int pageCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws if no arguments bundle is set, while a missing key reads as 0.
        // With PAGE_COUNT 0 the pager has no pages.
        documentId = requireArguments().getLong("DOCUMENT_ID");
        pageCount = requireArguments().getInt("PAGE_COUNT");
        worker = createOrGetWorker(this, PrintWorker.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewPager pager = new ViewPager(requireContext());
        // ViewPager needs an id to save and restore its current page when the view is recreated.
        pager.setId(R.id.cloudprint_preview_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pageCount;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                ImageView page = new ImageView(container.getContext());
                // Positions count from 0 and pages from 1, so position 0 of a 5-page document is
                // labelled with 1 and 5.
                page.setContentDescription(getString(R.string.cloudprint_page, position + 1, pageCount));
                container.addView(page);
                // A new call is made each time a page is instantiated, for example when swiping
                // back to a page the pager had destroyed. The page number is position + 1 because
                // DownloadThumbRequest counts pages from 1.
                ObservableRawCall<Bitmap> call = worker.methodCall(DownloadThumbCall.class,
                        new DownloadThumbRequest(documentId, position + 1));
                // The subscription is kept so onDestroyView can cancel it. The observer puts the
                // bitmap into this page's ImageView when it arrives.
                subscriptions.add(call.subscribeToData(new RequestObserver<Bitmap>() {
                    @Override
                    public void onEmit(Bitmap image) {
                        page.setImageBitmap(image);
                    }
                }));
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                // object is the ImageView returned by instantiateItem, so the cast holds.
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // The page view itself is the key object returned by instantiateItem, so an
                // identity comparison is enough.
                return view == object;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTitle(position);
            }
        });
        // The listener only reports later page changes, so the title for the first page is set
        // here.
        showTitle(0);
        return pager;
    }

    private void showTitle(int position) {
        // Uses the same label as the page's content description; position 2 of 5 gives 3 and 5.
        safeCallOnParent(ValriVikActivity.class, a -> a.getSupportActionBar()
                .setTitle(getString(R.string.cloudprint_page, position + 1, pageCount)));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels thumbnail downloads still running for pages of the view being destroyed.
        subscriptions.clear();
    }

    @Override
    protected String provideScreenName() {
        return "/cloudprint/preview";
    }
}
