package org.belrivo.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocumentTest {
    static DocumentActivity open(String id) throws Exception {
        return Host.launch(DocumentActivity.class, new Intent(Host.context(), DocumentActivity.class)
            .putExtra("work", new JSONObject().put("id", id).put("title", "Mon devoir").toString()));
    }

    @Test public void aPdfWorkOpensInTheReaderAndAgainWithoutTheServer() throws Exception {
        Host.start(true);
        Host.signIn(Host.INCLUDED);
        DocumentActivity first = open("b0c1d2e3-0000-4000-8000-000000000001");
        Host.until(first::isFinishing);
        Intent reader = shadowOf(first).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("member-ines:work:b0c1d2e3-0000-4000-8000-000000000001", reader.getStringExtra("id"));

        Host.start(false); // the server forgets every session
        DocumentActivity again = open("b0c1d2e3-0000-4000-8000-000000000001");
        assertTrue(again.isFinishing());
        assertEquals(reader.getStringExtra("path"), shadowOf(again).getNextStartedActivity().getStringExtra("path"));
    }

    @Test public void imagesShowOtherTypesAreRefusedAndMalformedIdsClose() throws Exception {
        Host.start(true);
        Host.signIn(Host.INCLUDED);
        DocumentActivity image = open("b0c1d2e3-0000-4000-8000-000000000002");
        Host.until(() -> image.body.getChildCount() == 1);
        assertNotNull(((ImageView) image.body.getChildAt(0)).getDrawable());

        DocumentActivity other = open("b0c1d2e3-0000-4000-8000-000000000003");
        Host.await(other, "Format de document non pris en charge.");

        assertTrue(open("../../etc/passwd").isFinishing());
    }
}
