/*
 * The item is fetched by its id through a worker call, and each resume subscribes to that call
 * again and redraws the texts. The favourite switch only writes to local storage. The reminder
 * switch sends a request and is flipped back when the server reports no push token or the call
 * fails. Every subscription goes into one composite that onPause clears, so callbacks stop while
 * the fragment is paused.
 */
package org.valrivik.plugin.events.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import org.valrivik.platform.android.core.GlobalContext;
import org.valrivik.platform.android.core.ValriVikActivity;
import org.valrivik.platform.android.core.ValriVikFragment;
import org.valrivik.platform.android.io.ObservableThriftCall;
import org.valrivik.plugin.events.R;
import org.valrivik.plugin.events.thrift.EventItem2;
import org.valrivik.plugin.events.thrift.EventItemReminderSettingsReply2;
import org.valrivik.plugin.events.thrift.EventItemReminderSettingsRequest2;
import org.valrivik.plugin.events.thrift.EventItemReply2;
import org.valrivik.plugin.events.thrift.EventItemRequest2;
import org.valrivik.plugin.events.thrift.EventsStatusCode;

import rx.subscriptions.CompositeSubscription;

/**
 * One event (argument "ARG_ITEM_ID_KEY"): its texts, a reminder the user can set, and whether it
 * is a favourite.
 */
public class EventItemFragment extends ValriVikFragment {

    /**
     * Cleared in onPause, and holds the subscriptions of both the item load and the reminder
     * requests.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    private EventItemWorker worker;
    private EventsStorage storage;
    private String itemId;
    private View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        itemId = requireArguments().getString("ARG_ITEM_ID_KEY");
        // One worker serves both the item call and the reminder calls.
        worker = createOrGetWorker(this, EventItemWorker.class);
        storage = GlobalContext.createOrGetStorage((ValriVikActivity) requireActivity(), EventsStorage.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.events_2_item, container, false);
        CompoundButton favorite = view.findViewById(R.id.events_2_item_favorite);
        // Set before the listener is attached, so this initial state is not written back to
        // storage.
        favorite.setChecked(storage.getFavoriteItems().contains(itemId));
        // A local change only. No request goes to the server.
        favorite.setOnCheckedChangeListener((button, checked) -> storage.setFavorite(itemId, checked));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume because onPause dropped the previous subscription.
        load();
    }

    private void load() {
        // setReminder builds the same request to reach this call's cache, so the two builds must
        // stay alike.
        ObservableThriftCall<EventItemReply2> call = worker.createOrGetObservableCall(
                new EventItemRequest2.Builder().eventItemId(itemId).build());
        subscriptions.add(call.subscribeToData(new RequestObserver<EventItemReply2>() {
            @Override
            public void onEmit(EventItemReply2 reply) {
                show(reply.eventItem);
            }

            @Override
            public void onErrorRetry() {
                // Dropping the cache first makes the retried load ask the server again.
                call.invalidateCache();
                load();
            }
        }));
    }

    @Override
    public void onPause() {
        super.onPause();
        // clear unsubscribes everything but keeps the composite usable for the adds of the next
        // resume.
        subscriptions.clear();
    }

    private void show(EventItem2 item) {
        safeCallOnParent(ValriVikActivity.class, a -> a.getSupportActionBar().setTitle(item.title));
        ((TextView) view.findViewById(R.id.events_2_item_title)).setText(item.title);
        TextView subtitle = view.findViewById(R.id.events_2_item_subtitle);
        subtitle.setText(item.subtitle);
        // A null subtitle hides the view rather than leaving an empty line.
        subtitle.setVisibility(item.subtitle == null ? View.GONE : View.VISIBLE);
        ((TextView) view.findViewById(R.id.events_2_item_details)).setText(item.details);
        CompoundButton reminder = view.findViewById(R.id.events_2_item_reminder);
        // Detaching first keeps setChecked from firing setReminder and sending a request. A null
        // reminderSet shows as off.
        reminder.setOnCheckedChangeListener(null);
        reminder.setChecked(Boolean.TRUE.equals(item.reminderSet));
        reminder.setOnCheckedChangeListener((button, checked) -> setReminder(button, checked));
    }

    private void setReminder(CompoundButton button, boolean remind) {
        // The tracked event name follows the new state: turning the switch on logs SetReminder.
        trackEvent(remind ? "SetReminder" : "RemoveReminder", itemId);
        ObservableThriftCall<EventItemReminderSettingsReply2> call = worker.createReminderObservableCall(
                new EventItemReminderSettingsRequest2.Builder().eventItemId(itemId).remind(remind).build());
        subscriptions.add(call.subscribeToData(new RequestObserver<EventItemReminderSettingsReply2>() {
            @Override
            public void onEmit(EventItemReminderSettingsReply2 reply) {
                if (reply.status == EventsStatusCode.INVALID_PUSH_TOKEN) {
                    // Reminders come as push notifications, which this device can't receive.
                    undo(button, remind);
                    Snackbar.make(view, R.string.sdk_error_no_push_token, Snackbar.LENGTH_LONG).show();
                } else {
                    // The item shows the reminder from the server next time.
                    worker.createOrGetObservableCall(new EventItemRequest2.Builder().eventItemId(itemId).build())
                            .invalidateCache();
                }
            }

            @Override
            public void onGenericError(Throwable error) {
                // The switch goes back before the default error handling runs.
                undo(button, remind);
                super.onGenericError(error);
            }
        }));
    }

    /**
     * Flips the switch to the opposite of the requested state without calling setReminder: a
     * failed switch-on (remind true) leaves it off. The listener is then reattached.
     */
    private void undo(CompoundButton button, boolean remind) {
        button.setOnCheckedChangeListener(null);
        button.setChecked(!remind);
        button.setOnCheckedChangeListener(this::setReminder);
    }

    @Override
    protected String provideScreenName() {
        return "/events/item";
    }
}
