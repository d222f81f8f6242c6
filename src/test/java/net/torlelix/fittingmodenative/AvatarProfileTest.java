/*
 * Runs the fitting data steps in their required order. createMissingAvatars builds default avatars
 * from character_info. Then a stored slider string plus convertFromUnity writes a version-1
 * profile. importCharacterFiles then rewrites that profile as version 2, and its avatar must carry
 * the default avatar's id and the converted body sizes. A second test writes a five-byte file and
 * expects both loaders to return null. AvatarManager is released after each test.
 */
package net.torlelix.fittingmodenative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import net.torlelix.AppUtils;
import net.torlelix.AvatarItem;
import net.torlelix.cache.AvatarManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Avatars and profiles as the fitting data update leaves them: default avatars created, the old
 * player-pref body sizes converted to a version-1 profile, then imported into the avatar and
 * saved as a version-2 profile that loads the avatar back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AvatarProfileTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        AvatarManager.release();
    }

    @Test
    public void avatarAndProfileAreSavedAndLoaded() throws Exception {
        // Two entries, genders 1 and 2 with age 2, give one avatar per (gender, age) pair, two
        // items in all.
        FittingModeUtils.createMissingAvatars(context, new JSONObject(
                "{\"character_info\":[{\"gender\":1,\"age\":2},{\"gender\":2,\"age\":2}]}"));
        AvatarManager manager = AvatarManager.getInstance(context);
        assertEquals(1, manager.getAvatars(1, 2).size());
        assertEquals(2, manager.getAvatarItems().size());
        assertTrue(AppUtils.getAvatarDir(context, 1, 2, "default").isDirectory());

        // "%2C" is a URL-encoded comma, so the slider values are 0, 0.7 and 0.4. commit writes
        // them synchronously, before convertFromUnity reads them.
        context.getSharedPreferences("net.torlelix.fitnshop.v2.playerprefs", Context.MODE_PRIVATE).edit()
                .putString("WomanSimplySlider", "0%2C0.7%2C0.4").commit();
        // real_id 7 is carried into the profile and read back as profile.realId.
        FittingModeUtils.convertFromUnity(context, new JSONObject(
                "{\"character_info\":[{\"gender\":1,\"age\":2,\"real_id\":7}]}"));
        File profileFile = new File(AppUtils.getCharacterDataDir(context), AppUtils.getCharacterDataFileName(1, 2));
        assertEquals(1, FittingProfile.readVersion(context, profileFile));

        FittingModeUtils.importCharacterFiles(context);
        assertEquals(2, FittingProfile.readVersion(context, profileFile));
        FittingProfile profile = FittingProfile.loadAvatarFile(context, profileFile);
        assertEquals(7, profile.realId);
        AvatarItem avatar = profile.avatar;
        // The imported avatar reuses the id of the default avatar created for gender 1, age 2
        // instead of getting a new one.
        assertEquals(manager.getAvatars(1, 2).get(0).id, avatar.id);
        assertEquals(140 + 0.7f * 60, avatar.bodySize.bodySize0, 1e-3);   // height in cm
        assertEquals(0.4f * 6, avatar.bodySize.bodySize6, 1e-6);   // waist in size steps
        assertFalse(avatar.useCustomFace);
    }

    @Test
    public void brokenProfileFileIsNotLoaded() throws Exception {
        File profileFile = new File(AppUtils.getCharacterDataDir(context), AppUtils.getCharacterDataFileName(2, 2));
        // Gender 2, age 2 gives a profile file path of its own. Both loaders must return null for
        // these bytes rather than throw.
        Files.write(profileFile.toPath(), new byte[] { 0, 0, 0, 2, 1 });
        assertNull(FittingProfile.loadAvatarFile(context, profileFile));
        assertNull(FittingProfile.loadProfileFile(context, profileFile));
    }
}
