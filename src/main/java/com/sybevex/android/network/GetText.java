package com.sybevex.android.network;

import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.UUID;

public class GetText {

  public static void setText(ParseObject object, final String key, final TextView textView) {

    // Loaded data is set synchronously; the view's tag is cleared so pending fetches are dropped.
    if (object.isDataAvailable(key)) {
      textView.setTag(null);
      textView.setText(object.getString(key));
    } else {
      // Tag the view so a recycled view doesn't get text from an older fetch
      final String queryUUID = UUID.randomUUID().toString();
      textView.setTag(queryUUID);
      object.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
        @Override
        public void done(ParseObject object, ParseException e) {

          // Only the fetch started last for this view writes text; results of earlier fetches are
          // dropped.
          if (e == null && object != null && queryUUID.equals(textView.getTag())) {
            textView.setText(object.getString(key));
          }
        }
      });
    }
  }

}
