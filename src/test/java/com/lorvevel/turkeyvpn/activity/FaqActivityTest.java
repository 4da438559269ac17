package com.lorvevel.turkeyvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import co.mellevel.lib.config.VpnConfigUtils;

import com.lorvevel.turkeyvpn.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FaqActivityTest {

    @Test
    public void showsTheAssetFaqAndItsButtonSendsAnEmail() throws Exception {
        FaqActivity activity = Robolectric.buildActivity(FaqActivity.class).setup().get();
        final ExpandableListView list = activity.findViewById(R.id.faq_list);
        ServersActivityTest.waitFor("the FAQ", () -> list.getExpandableListAdapter() != null);

        // The expected content is read from the same asset the screen shows, so the test follows
        // edits to the FAQ file.
        JSONArray general = new JSONObject(VpnConfigUtils.readAssetText(activity, "configs/faq_default.json"))
                .getJSONArray("general");
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(general.length(), adapter.getGroupCount());
        assertEquals(general.getJSONObject(0).getString("question"), adapter.getGroup(0));
        assertEquals(general.getJSONObject(0).getString("answer"), adapter.getChild(0, 0));

        // The email button sits in the first list footer. ListView keeps its footers in the
        // private mFooterViewInfos, so this relies on that field name.
        List<?> footers = ReflectionHelpers.getField(list, "mFooterViewInfos");
        View footer = ReflectionHelpers.getField(footers.get(0), "view");
        footer.findViewById(R.id.email_support_btn).performClick();
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // The mailto address is the support_email string.
        assertEquals("mailto:" + activity.getString(R.string.support_email), email.getDataString());
    }
}
