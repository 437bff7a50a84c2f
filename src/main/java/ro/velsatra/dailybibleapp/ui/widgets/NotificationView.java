/*
 * Builds notification cards inside the notificationDetailLayout container of a given layout, and
 * removes them by view id. The NotificationDetail overload wraps the caller's listener so the
 * detail object records that it was shown and answered, then delegates to the main builder. The
 * builder inflates one card per view id and tints its color strip. It wires up to three buttons
 * that each call onAny and then their own callback, log an analytics event and remove the card,
 * and it calls onShown before returning the card. The view id is the only duplicate check.
 */
package ro.velsatra.dailybibleapp.ui.widgets;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import ro.velsatra.dailybibleapp.R;
import ro.velsatra.dailybibleapp.objects.NotificationDetail;
import ro.velsatra.dailybibleapp.ui.activity.BaseActivity;
import ro.velsatra.dailybibleapp.utils.Utils;
import ro.velsatra.dailybibleapp.utils.ViewHolder;

public class NotificationView {
  /**
   * Callbacks for one card: onAny runs before onOk, onCancel or onNeutral on each button press,
   * and onShown runs once as the card is built.
   */
  public interface NotificationDetailListener {
    void onOk();
    void onCancel();
    void onNeutral();
    void onShown();
    void onAny();
  }

  public static void showNotificationView(final Context activity, final View layout, final NotificationDetail notificationDetail, Integer backgroundColor, final NotificationDetailListener notificationDetailListener) {
    if (notificationDetail == null) {
      return;
    }

    // Updates the NotificationDetail before forwarding, so the detail is marked shown and answered
    // even when the caller passes no listener.
    NotificationDetailListener notificationDetailListenerInternal = new NotificationDetailListener() {
      @Override
      public void onOk() {
        if (notificationDetailListener != null) {
          notificationDetailListener.onOk();
        }
      }

      @Override
      public void onCancel() {
        if (notificationDetailListener != null) {
          notificationDetailListener.onCancel();
        }
      }

      @Override
      public void onNeutral() {
        if (notificationDetailListener != null) {
          notificationDetailListener.onNeutral();
        }
      }

      @Override
      public void onShown() {
        // Called from inside the builder, so when a card with the same id already exists the
        // builder returns first and shown() is not called again.
        notificationDetail.shown();

        if (notificationDetailListener != null) {
          notificationDetailListener.onShown();
        }
      }

      @Override
      public void onAny() {
        notificationDetail.setAlreadyShown(true);

        if (notificationDetailListener != null) {
          notificationDetailListener.onAny();
        }
      }
    };

    // The returned card is ignored here; uniqueId becomes the view id used for the duplicate
    // check.
    showNotificationView(activity, layout, notificationDetail.getUniqueId(), notificationDetail.getTitle(), notificationDetail.getYes(), notificationDetail.getNo(), notificationDetail.getNeutral(), backgroundColor, notificationDetailListenerInternal);
  }

  public static void removeNotificationViewAt(final View layout, int viewId) {
    if (layout == null) {
      return;
    }

    final LinearLayout notificationDetailLayout = layout.findViewById(R.id.notificationDetailLayout);
    if (notificationDetailLayout == null) {
      return;
    }

    // Removes the child that carries viewId as set by showNotificationView; a missing layout or
    // container makes the call do nothing.
    for (int i = 0; i < notificationDetailLayout.getChildCount(); i++) {
      View view = notificationDetailLayout.getChildAt(i);
      if (view != null) {
        if (view.getId() == viewId) {
          notificationDetailLayout.removeView(view);
        }
      }
    }
  }

  /**
   * Returns the new card so callers can attach more listeners. Null means nothing was added: the
   * context or layout is null, the title is empty, the container is missing, or a card with viewId
   * is already present.
   */
  public static View showNotificationView(final Context activity, final View layout, int viewId, final String title, final String yes, final String no, final String neutral, final Integer backgroundColor, final NotificationDetailListener notificationDetailListener) {
    if (activity == null) {
      return null;
    }

    if (layout == null) {
      return null;
    }

    if (TextUtils.isEmpty(title)) {
      return null;
    }

    final LinearLayout notificationDetailLayout = layout.findViewById(R.id.notificationDetailLayout);
    if (notificationDetailLayout == null) {
      return null;
    }

    // Do not recreate the item if exists
    for (int i = 0; i < notificationDetailLayout.getChildCount(); i++) {
      View view = notificationDetailLayout.getChildAt(i);
      if (view != null) {
        if (view.getId() == viewId) {
          return null;
        }
      }
    }

    LayoutInflater inflater = LayoutInflater.from(activity);
    // Inflated without a parent and then added to the container so it stacks with other cards; the
    // id set on it is what the duplicate check and removeNotificationViewAt search for.
    final View notificationDetailItem = inflater.inflate(R.layout.fragment_detail_notification, null);
    notificationDetailItem.setId(viewId);
    notificationDetailLayout.addView(notificationDetailItem);
    notificationDetailItem.setClickable(false);
    notificationDetailItem.setVisibility(View.VISIBLE);

    ((TextView) ViewHolder.get(notificationDetailItem, R.id.notificationDetailTitle)).setText(title);

    // A null color falls back to OrangeRed; the value is a color resource id, resolved through
    // Utils.getColorFromResources.
    final Integer chosenBackgroundColor;
    Integer defaultBackgroundColor = R.color.OrangeRed;
    if (backgroundColor == null) {
      chosenBackgroundColor = defaultBackgroundColor;
    }
    else {
      chosenBackgroundColor = backgroundColor;
    }

    View view = ViewHolder.get(notificationDetailItem, R.id.viewColor);
    int color = Utils.getColorFromResources(activity, chosenBackgroundColor);

    // mutate gives this card its own drawable state, so tinting it leaves other cards inflated
    // from the same layout unchanged; the cast requires viewColor to have a GradientDrawable
    // background.
    GradientDrawable drawable = (GradientDrawable) view.getBackground().mutate();
    drawable.setColor(color);

    // default button
    Button button = notificationDetailItem.findViewById(R.id.yesButton);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Analytics is sent only when a listener is present; onAny runs first, so a wrapped
        // NotificationDetail is marked answered before onOk.
        if (notificationDetailListener != null) {
          notificationDetailListener.onAny();
          notificationDetailListener.onOk();

          BaseActivity.googleAnalyticsEvent("NotificationView", title, "yesText=" + yes);
        }

        // Removal is posted to the current thread's looper, so it happens after the click handler
        // and the listener callbacks have returned.
        new Handler().post(new Runnable() {
          @Override
          public void run() {
            notificationDetailLayout.removeView(notificationDetailItem);
          }
        });
      }
    });

    // An empty label hides the button; otherwise the label is parsed as compact HTML, so callers
    // can pass tags such as strike.
    if (TextUtils.isEmpty(yes)) {
      button.setVisibility(View.GONE);
    }
    else {
      button.setVisibility(View.VISIBLE);
      button.setText(HtmlCompat.fromHtml(yes, HtmlCompat.FROM_HTML_MODE_COMPACT));
    }

    // default button
    button = notificationDetailItem.findViewById(R.id.noButton);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (notificationDetailListener != null) {
          notificationDetailListener.onAny();
          notificationDetailListener.onCancel();

          BaseActivity.googleAnalyticsEvent("NotificationView", title, "noText=" + no);
        }
        new Handler().post(new Runnable() {
          @Override
          public void run() {
            notificationDetailLayout.removeView(notificationDetailItem);
          }
        });
      }
    });

    if (TextUtils.isEmpty(no)) {
      button.setVisibility(View.GONE);
    }
    else {
      button.setVisibility(View.VISIBLE);
      button.setText(HtmlCompat.fromHtml(no, HtmlCompat.FROM_HTML_MODE_COMPACT));
    }

    // default button
    button = notificationDetailItem.findViewById(R.id.neutralButtonBottom);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (notificationDetailListener != null) {
          notificationDetailListener.onAny();
          notificationDetailListener.onNeutral();

          BaseActivity.googleAnalyticsEvent("NotificationView", title, "neutralText=" + neutral);
        }
        new Handler().post(new Runnable() {
          @Override
          public void run() {
            notificationDetailLayout.removeView(notificationDetailItem);
          }
        });
      }
    });

    if (TextUtils.isEmpty(neutral)) {
      button.setVisibility(View.GONE);
    }
    else {
      button.setVisibility(View.VISIBLE);
      button.setText(HtmlCompat.fromHtml(neutral, HtmlCompat.FROM_HTML_MODE_COMPACT));
    }

    // Reached only after the card is fully built and added, so a duplicate request never triggers
    // onShown.
    if (notificationDetailListener != null) {
      notificationDetailListener.onShown();
    }

    // Sent on every successful build, whether or not a listener was given.
    BaseActivity.googleAnalyticsEvent("NotificationView", title, "shown");

    return notificationDetailItem;
  }
}
