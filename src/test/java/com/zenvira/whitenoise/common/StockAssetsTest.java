/*
 * Checks the bundled catalogues: the stock sounds, mixes and alarms must parse, and every entry's
 * audio (plus each stock sound's picture) must exist in the assets. A second test writes a scene
 * list with SoundParser and reads it back for comparison.
 */
package com.zenvira.whitenoise.common;

import com.zenvira.AppTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StockAssetsTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void assertAudioExists(String folder, SoundInfo sound) throws Exception {
        // AssetManager.open throws when the asset is absent, so opening and closing it serves as
        // the existence check.
        context.getAssets().open(folder + sound.getFilename() + ".wav").close();
    }

    @Test
    public void stockSoundsMixesAndAlarmsParse() throws Exception {
        List<SoundInfo> sounds = SoundParser.parseScenePropertyList(context.getAssets().open("sounds/sounds.plist"));
        assertTrue(sounds.size() >= 3);
        for (SoundInfo sound : sounds) {
            assertTrue(sound.getBoolForKey("stock"));
            assertFalse(sound.getTitle().isEmpty());
            assertAudioExists("sounds/", sound);
            context.getAssets().open("sounds/" + sound.getFilename() + ".jpg").close();
        }

        ArrayList<SoundScene> mixes = SoundParser.parseSceneArrayPropertyList(context.getAssets().open("sounds/mixes.plist"));
        assertTrue(mixes.size() >= 1);
        SoundScene mix = mixes.get(0);
        assertTrue(mix.isMix());
        assertEquals(2, mix.getSoundCount());
        for (SoundInfo sound : mix.getAllSounds()) {
            // contains relies on SoundInfo equality, so each sound in a mix must equal one of the
            // parsed stock sounds.
            assertTrue(sounds.contains(sound));
            assertAudioExists("sounds/", sound);
        }
        assertEquals(0.8f, mix.getSound(0).getVolume(), 1e-6);

        // openFd only works on assets stored uncompressed, so this also fails if the effect file
        // is packed compressed.
        context.getAssets().openFd("soundfx/enable.wav").close();
        for (SoundInfo alarm : SoundParser.parseScenePropertyList(context.getAssets().open("alarms/alarms.plist"))) {
            assertAudioExists("alarms/", alarm);
        }
    }

    @Test
    public void savedListsLoadBackWithTheirSounds() {
        SoundScene mix = new SoundScene(new com.dd.plist.NSDictionary());
        mix.getDictionary().put("contentType", 1);
        SoundInfo rain = new SoundInfo();
        rain.getDictionary().put("uid", "r");
        rain.setVolume(0.25f);
        mix.addSound(rain);
        mix.setFavorite(true);
        ArrayList<SoundScene> list = new ArrayList<>();
        list.add(mix);
        // The list is written under the name mixes.plist but read back by the bare name mixes.
        assertTrue(SoundParser.writeSoundScenesPList(context, "mixes.plist", list));

        ArrayList<SoundScene> loaded = SoundParser.parseSoundScenesPList(context, "mixes");
        // The round trip must keep the scene equal, keep its favourite flag and keep the sound's
        // volume exactly, hence the zero tolerance.
        assertEquals(list, loaded);
        assertTrue(loaded.get(0).isFavorite());
        assertEquals(0.25f, loaded.get(0).getSound(0).getVolume(), 0f);
        // A list that was never written reads back as null rather than as an empty list.
        assertEquals(null, SoundParser.parseSoundScenesPList(context, "playlist"));
    }
}
