package app.intent

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IntentExtrasTest {
    @Test
    fun typedExtrasAreReadByTheirClass() {
        val component = ComponentName("com.example", "com.example.Share")
        assertEquals(component, IntentExtras.getChosenComponent(Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, component)))
        assertNull(IntentExtras.getChosenComponent(Intent()))

        val result = Bundle()
        val picture = Uri.parse("https://example.com/p.png")
        result.putParcelable("com.google.android.libraries.identity.googleid.BUNDLE_KEY_PROFILE_PICTURE_URI", picture)
        assertEquals(picture, IntentExtras.getProfilePictureUri(result))

        val extras = Bundle()
        extras.putSerializable("EXTRA_CALLKIT_EXTRA", hashMapOf("id" to "call-1"))
        val items = arrayListOf<Parcelable>(picture)
        extras.putParcelableArrayList("selectedItems", items)
        assertEquals(hashMapOf("id" to "call-1"), IntentExtras.getCallKitExtra(extras))
        assertEquals(items, IntentExtras.getSelectedItems(extras))
        // A value of another class than asked for reads as absent.
        extras.putSerializable("EXTRA_CALLKIT_EXTRA", "text")
        assertNull(IntentExtras.getCallKitExtra(extras))
    }

    @Test
    fun packageManagerFlagsCarryTheirBits() {
        assertEquals(PackageManager.MATCH_DEFAULT_ONLY.toLong(), IntentExtras.resolveInfoFlags().value)
        assertEquals((PackageManager.GET_DISABLED_COMPONENTS or PackageManager.GET_META_DATA).toLong(), IntentExtras.componentInfoFlags().value)
        assertEquals(PackageManager.GET_META_DATA.toLong(), IntentExtras.applicationInfoFlags().value)
        assertEquals(0L, IntentExtras.packageInfoFlags().value)
    }
}
