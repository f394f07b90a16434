package com.draroren.infinitum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.draroren.infinitum.math.GlUtil;
import java.io.DataInputStream;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void texturesMeshesShadersSoundsAndIntegersLoad() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		try (InputStream texture = context.getResources().openRawResource(R.drawable.wholefont512white3)) {
			Bitmap font = BitmapFactory.decodeStream(texture);
			assertEquals(512, font.getWidth());
			assertEquals(512, font.getHeight());
		}

		try (DataInputStream mesh = new DataInputStream(context.getAssets().open("timeron.3"))) {
			int positions = mesh.readInt();
			for (int i = 0; i < positions; i++) mesh.readFloat();
			assertEquals(54, positions);
			assertEquals(36, mesh.readInt());
		}

		assertTrue(GlUtil.loadShaderAsset("shaders/stars/stars.vert", context).contains("aVerticeNumber"));

		AssetFileDescriptor sound = context.getResources().openRawResourceFd(R.raw.jplazer1);
		assertTrue(sound.getLength() > 44);
		assertTrue(context.getResources().getInteger(R.integer.wingsmoke_width) > 0);
	}
}
