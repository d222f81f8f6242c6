/*
 * Reads face data from two kinds of file: little-endian binary mesh files and XML cluster files.
 * Each binary file opens with a 32-bit flag word whose bits say which sections follow. readMesh,
 * readIndices and readPositions walk those sections in a fixed order, reading what they need and
 * skipping the rest by lengths taken from the flags and count fields, so the order of checks keeps
 * the stream in step. readCluster parses one XML file into per-vertex weights and the bounding-box
 * center of a point shape. Every reader catches its own exceptions, prints them and returns
 * whatever it had built so far.
 */
package net.torlelix.customface;

import android.util.Log;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MeshLoader {
	private static final String TAG = MeshLoader.class.getSimpleName();

	/**
	 * Holds what readMesh found, and each array stays null when its flag bit is clear. vertices
	 * and normals hold three floats per vertex, texCoords two.
	 */
	public static class MeshData {
		public float[] vertices = null;
		public float[] normals = null;
		public float[] texCoords = null;
		public short[] faceIndices = null;
	}

	/**
	 * center is a three-float point and weights has one entry per vertex. center is null when
	 * readCluster fails before computing it.
	 */
	public static class ClusterData {
		public float[] center = null;
		public float[] weights = null;

		public ClusterData(float[] cent, float[] weights) {
			this.center = cent;
			this.weights = weights;
		}
	}

	public static MeshData readMesh(String path) {
		Log.i(TAG, "[c] ReadMeshByte()+ " + path);
		MeshData data = new MeshData();
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new FileInputStream(path));

			byte[] buff = new byte[4];
			dis.read(buff);
			ByteBuffer bb = ByteBuffer.wrap(buff).order(ByteOrder.LITTLE_ENDIAN);

			int nFeature = bb.getInt();
			// In this layout 0x08 marks face indices. readIndices and readPositions instead treat
			// 0x08 as a bone block and 0x10 as indices.
			boolean useNormal = ((nFeature & 0x02) != 0);
			boolean useTexture = ((nFeature & 0x04) != 0);
			boolean useFace = ((nFeature & 0x08) != 0);
			boolean usePosition = ((nFeature & 0x01) != 0);

			int nVertexCnt = 0;
			if (usePosition) {
				dis.read(buff);
				bb = ByteBuffer.wrap(buff).order(ByteOrder.LITTLE_ENDIAN);
				nVertexCnt = bb.getInt();

				// Twelve bytes per vertex hold three little-endian floats. The normal and texture
				// sections below reuse nVertexCnt, so without the position bit their count stays
				// 0.
				byte[] buffVtx = new byte[nVertexCnt * 12];
				dis.read(buffVtx);
				bb = ByteBuffer.wrap(buffVtx).order(ByteOrder.LITTLE_ENDIAN);
				data.vertices = new float[nVertexCnt * 3];
				FloatBuffer fb = bb.asFloatBuffer();
				for (int i = 0; i < data.vertices.length; i++)
					data.vertices[i] = fb.get(i);
			}

			if (useNormal) {
				byte[] buffNormal = new byte[nVertexCnt * 12];
				dis.read(buffNormal);
				bb = ByteBuffer.wrap(buffNormal).order(ByteOrder.LITTLE_ENDIAN);
				data.normals = new float[nVertexCnt * 3];
				FloatBuffer fb = bb.asFloatBuffer();
				for (int i = 0; i < data.normals.length; i++)
					data.normals[i] = fb.get(i);
			}

			if (useTexture) {
				// Eight bytes per vertex hold two floats.
				byte[] buffTexCoord = new byte[nVertexCnt * 8];
				dis.read(buffTexCoord);
				bb = ByteBuffer.wrap(buffTexCoord).order(ByteOrder.LITTLE_ENDIAN);
				data.texCoords = new float[nVertexCnt * 2];
				FloatBuffer fb = bb.asFloatBuffer();
				for (int i = 0; i < data.texCoords.length; i++)
					data.texCoords[i] = fb.get(i);
			}

			if (useFace) {
				byte[] buffIdx = new byte[4];
				dis.read(buffIdx);
				bb = ByteBuffer.wrap(buffIdx).order(ByteOrder.LITTLE_ENDIAN);
				int count = bb.getInt();

				byte[] buffFI = new byte[count * 4];
				dis.read(buffFI);
				bb = ByteBuffer.wrap(buffFI).order(ByteOrder.LITTLE_ENDIAN);
				// Each 32-bit index is narrowed to short, so values above 32767 wrap; for example,
				// 40000 becomes -25536.
				data.faceIndices = new short[count];

				IntBuffer ib = bb.asIntBuffer();
				for (int i = 0; i < count; i++) {
					data.faceIndices[i] = (short) ib.get(i);
				}
			}

			dis.close();
			dis = null;
		} catch (Exception e) {
			e.printStackTrace();
			if (dis != null)
				try {
					dis.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
		}
		// After a failure mid-file, the returned data keeps the sections read so far and nulls for
		// the rest.
		return data;
	}

	/**
	 * Returns the 32-bit index list from the 0x10 block. The result is null when that bit is clear
	 * or reading fails before the block.
	 */
	public static int[] readIndices(String path) {
		int[] data = null;
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new FileInputStream(path));

			byte[] buff = new byte[4];
			dis.read(buff);
			ByteBuffer bb = ByteBuffer.wrap(buff).order(ByteOrder.LITTLE_ENDIAN);

			int nFeature = bb.getInt();
			boolean usePosition = ((nFeature & 0x01) != 0);
			boolean useNormal = ((nFeature & 0x02) != 0);
			boolean useTexture = ((nFeature & 0x04) != 0);
			boolean useBone = ((nFeature & 0x08) != 0);
			boolean useIndices = ((nFeature & 0x10) != 0);
			boolean skinningWeight = ((nFeature & 0x20) != 0);
			boolean usePositionVector3 = ((nFeature & 0x40) != 0);

			int nVertexCnt = 0;
			if (usePosition) {
				dis.read(buff);
				bb = ByteBuffer.wrap(buff).order(ByteOrder.LITTLE_ENDIAN);
				nVertexCnt = bb.getInt();

				// Positions are skipped rather than read, but their count still sizes the normal
				// and texture skips below.
				dis.skipBytes(nVertexCnt * 12);
			}

			if (useNormal) dis.skipBytes(nVertexCnt * 12); // Normal
			if (useTexture) dis.skipBytes(nVertexCnt * 8); // Tex

			// The bone block is a count followed by that many four-byte values.
			if (useBone) {
				dis.read(buff);
				bb = ByteBuffer.wrap(buff).order(ByteOrder.LITTLE_ENDIAN);
				int nWeights = bb.getInt();

				dis.skipBytes(nWeights * 4);
			}

			if(useIndices){
				dis.read(buff);
				bb = ByteBuffer.wrap(buff).order(ByteOrder.LITTLE_ENDIAN);
				int count = bb.getInt();

				byte[] buffIdx = new byte[count * 4];
				dis.read(buffIdx);
				bb = ByteBuffer.wrap(buffIdx).order(ByteOrder.LITTLE_ENDIAN);
				data = new int[count];

				IntBuffer ib = bb.asIntBuffer();
				for(int i=0; i<count; i++)
					data[i] = ib.get(i);
			}

			dis.close();
			dis = null;
		} catch (Exception e) {
			e.printStackTrace();
			if (dis != null)
				try {
					dis.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
		}
		return data;
	}

	/**
	 * Returns positions from the 0x40 block only, skipping the 0x01 block. The result is null when
	 * 0x40 is clear or reading fails first. Each earlier section must be skipped by its exact
	 * length, in the order the file holds them.
	 */
	public static float[] readPositions(String path) {
		Log.i(TAG, "[c] ReadPositionBytes()+ " + path);
		float[] data = null;
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new FileInputStream(path));

			byte[] buff = new byte[4];
			dis.read(buff);
			ByteBuffer bb = ByteBuffer.wrap(buff).order(ByteOrder.LITTLE_ENDIAN);

			int nFeature = bb.getInt();
			boolean useNormal = ((nFeature & 0x02) != 0);
			boolean useTexture = ((nFeature & 0x04) != 0);
			boolean useBone = ((nFeature & 0x08) != 0);
			boolean useIndices = ((nFeature & 0x10) != 0);
			boolean useSkinningWeight = ((nFeature & 0x20) != 0);
			boolean usePositionVector3 = ((nFeature & 0x40) != 0);
			boolean usePosition = ((nFeature & 0x01) != 0);

			int nVertexCnt = 0;
			if (usePosition) {
				dis.read(buff);
				bb = ByteBuffer.wrap(buff).order(ByteOrder.LITTLE_ENDIAN);
				nVertexCnt = bb.getInt();

				dis.skipBytes(nVertexCnt * 12);
			}

			if (useNormal) dis.skipBytes(nVertexCnt * 12);
			if (useTexture) dis.skipBytes(nVertexCnt * 8);
			if (useBone) {
				dis.read(buff);
				bb = ByteBuffer.wrap(buff).order(ByteOrder.LITTLE_ENDIAN);
				int nWeights = bb.getInt();

				dis.skipBytes(nWeights * 4);
			}

			if(useIndices){
				dis.read(buff);
				bb = ByteBuffer.wrap(buff).order(ByteOrder.LITTLE_ENDIAN);
				int count = bb.getInt();

				dis.skipBytes(count * 4);
			}

			// The skin-weight block holds a bone count and four bytes per bone. Then each bone has
			// a byte length and that many bytes, and a final count is followed by 32 bytes per
			// entry. Example: 2 bones with 5- and 7-byte blocks and a final count of 10 take
			// 4+8+9+11+4+320 = 356 bytes.
			if (useSkinningWeight) {
				Log.e(TAG, "[c] useSkin skipped!");
				byte[] tmp = new byte[4];
				dis.read(tmp);
				bb = ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN);
				int nBones = bb.getInt();
				dis.skipBytes(nBones * 4);

				for (int i = 0; i < nBones; i++) {
					dis.read(tmp);
					bb = ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN);
					int count = bb.getInt();

					dis.skipBytes(count);
				}

				byte[] buff2 = new byte[4];
				dis.read(buff2);
				bb = ByteBuffer.wrap(buff2).order(ByteOrder.LITTLE_ENDIAN);
				int count = bb.getInt();

				dis.skipBytes(count * 4 * 2 * 4);
			}

			if (usePositionVector3) {
				byte[] buff2 = new byte[4];
				dis.read(buff2);
				bb = ByteBuffer.wrap(buff2).order(ByteOrder.LITTLE_ENDIAN);
				int count = bb.getInt();

				// count vertices give count*3 floats read from count*12 bytes; for example, 100
				// vertices read 1200 bytes into 300 floats.
				data = new float[count * 3];

				byte[] tmp = new byte[count * 12];
				dis.read(tmp);
				FloatBuffer fb = ByteBuffer.wrap(tmp).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
				for (int i = 0; i < count * 3; i++)
					data[i] = fb.get(i);
			}

			dis.close();
			dis = null;
		} catch (Exception e) {
			e.printStackTrace();
			if (dis != null)
				try {
					dis.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
		}

		return data;
	}

	/**
	 * weights always has vtxCount entries, left at zero unless a weight point sets them. center is
	 * the midpoint of the bounding box of the shape points; for example, x from -2 to 4 gives 1.
	 * On a failure before that step, center is null but the weights filled so far are still
	 * returned.
	 */
	public static ClusterData readCluster(String path, int vtxCount) {
		Log.i(TAG, "[c] ReadClusterDataBytes()+ " + path + ", " + vtxCount);
		float[] cent = null;
		float[] weights = null;
		FileInputStream in_s = null;

		try {
			in_s = new FileInputStream(path);

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(in_s, "UTF-8");

			weights = new float[vtxCount];
			for(int i=0;i<weights.length;++i)
				weights[i] = 0.0f;

			float[] xx = null;
			float[] yy = null;
			float[] zz = null;

			// Points before a weights tag are shape positions and points after it are weights.
			// Nothing switches back, so tag order in the file decides how each point is read.
			boolean useWeight = false;
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						String tag_name = xpp.getName();
						if (tag_name.equals("shape")) {
							// The shape tag must come before its points. With no shape tag, or a
							// size of 0, the coordinate arrays stay null, and a position point or
							// the min/max step throws, leaving center null.
							int size = Integer.valueOf(xpp.getAttributeValue(null, "size"));
							if (size > 0) {
								xx = new float[size];
								yy = new float[size];
								zz = new float[size];
							}
						} else if (tag_name.equals("weights")) {
							int max = Integer.valueOf(xpp.getAttributeValue(null, "max"));
							// the max attribute is parsed, but any weights tag switches to weight points
							useWeight = true;
						} else if (tag_name.equals("point")) {
							if (useWeight) {
								// Attributes are taken by position, the first as vertex index and
								// the second as value, and their names are not checked. An index
								// outside 0..vtxCount-1 throws and ends parsing.
								String idx = xpp.getAttributeValue(0);
								String value = xpp.getAttributeValue(1);
								int nIdx = Integer.valueOf(idx.trim());
								float fValue = Float.valueOf(value.trim());
								weights[nIdx] = fValue;
							} else {
								String idx = xpp.getAttributeValue(0);
								String value = xpp.getAttributeValue(1);
								int nIdx = Integer.valueOf(idx.trim());
								// The split is on single spaces, so two spaces in a row yield an
								// empty token and Float.valueOf throws. The value must hold at
								// least x, y and z.
								String[] tp = value.trim().split("[ ]");
								xx[nIdx] = Float.valueOf(tp[0]);
								yy[nIdx] = Float.valueOf(tp[1]);
								zz[nIdx] = Float.valueOf(tp[2]);
							}
						}

						break;
					case XmlPullParser.END_TAG:
						break;
				}
				eventType = xpp.next();
			}

			// Slots never set by a point stay 0 and still count toward the bounds.
			float xmin = MeshLoader.min(xx);
			float ymin = MeshLoader.min(yy);
			float zmin = MeshLoader.min(zz);
			float xmax = MeshLoader.max(xx);
			float ymax = MeshLoader.max(yy);
			float zmax = MeshLoader.max(zz);

			cent = new float[3];
			cent[0] = (xmax + xmin) / 2.0f;
			cent[1] = (ymax + ymin) / 2.0f;
			cent[2] = (zmax + zmin) / 2.0f;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in_s != null)
				try {
					in_s.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
		}
		return new ClusterData(cent, weights);
	}

	/**
	 * Seeds from x[0], so an empty array throws, as does a null one.
	 */
	private static float max(float[] x) {
		float max = x[0];
		for (int i = 0; i < x.length; i++) {
			if (x[i] > max)
				max = x[i];
		}
		return max;
	}

	private static float min(float[] x) {
		float min = x[0];
		for (int i = 0; i < x.length; i++) {
			if (x[i] < min)
				min = x[i];
		}
		return min;
	}
}
