/*
 * Loads a closed track loop from a stream into the shared points array, derives per-point geometry
 * from it, builds road and wall meshes one chunk per point, and recolours them when lighting
 * changes. readTrack must run before buildTrack, which reads points and sets palette and colors.
 * applyLighting then rewrites the one-entry colour arrays that chunk materials point to, so no
 * mesh rebuild is needed. addAllToScene and removeAllFromScene move the chunks in and out of the
 * renderer, and release drops all of it. readPreviewPoints reads the same record layout separately
 * to produce a flat outline fitted to a given size.
 */
import java.io.DataInputStream;

public class Track {
	/**
	 * Per-channel multipliers out of 256 that blendColor applies; applyLighting sets them before
	 * blending.
	 */
	public static int redScale;
	public static int greenScale;
	public static int blueScale;
	public static int[] palette;
	
	/**
	 * Treated as a closed loop: every wrap-around below makes index 0 follow the last point.
	 */
	public static TrackPoint[] points;
	
	public static final float heightScale = 3;
	/**
	 * Equal to 64: fillVertices multiplies float coordinates by it to store ints, and each chunk's
	 * vertexScale is its reciprocal.
	 */
	public static final float projectionScale = 1 << 6;
	
	public static Mesh[] chunks;
	
	/**
	 * Points per chunk, set to 1 by buildTrack; batchSize is that count clamped to the points
	 * left.
	 */
	public static int chunkSize;
	public static int batchSize;
	
	/**
	 * Scratch buffers for the chunk being built, indexed by part and then flat xyz ints;
	 * fillVertices writes into them and the finished chunk keeps them.
	 */
	public static int[][] vertices;
	public static int[][] weights;
	/**
	 * One single-entry colour array per mesh part; chunks hold these same arrays as materials, so
	 * writing an entry recolours all chunks at once.
	 */
	public static int[][] colors;
	
	/**
	 * Sideways distance from each road edge out to its wall.
	 */
	public static final float halfWidth = 2f;
	
	public static final int[] laneOffsets = new int[] {0, 1, 2, 4, 6 };
	
	public static void init() {}
	/**
	 * Expects points from readTrack and at least four palette colours. The frame, curvature and
	 * midpoint passes must all finish before the mesh pass, which reads values of the next point.
	 */
	public static void buildTrack(int[] colors)
	{
		Resources.updateProgress(0, true);
		
		chunkSize = 1;
		
		int[] u2 = { 0, 0, 0 };
		int[] u3 = { 0, 0, 0 };
		
		Track.palette = colors;
		
		// i0 and i1 trail and lead i by one with wrap-around; with 4 points, i=0 uses 3 and 1, and
		// i=3 uses 2 and 0.
		int i0 = points.length - 1;
		int i1 = 1;
		for (int i = 0; i < points.length; i++)
		{
			MathUtils.subtract(points[i1].center, points[i].center, points[i].toNext);
			MathUtils.normalize(points[i].toNext);
			
			// Forward spans from the previous to the next point, so it follows the loop through
			// each point rather than just its outgoing edge.
			MathUtils.subtract(points[i1].center, points[i0].center, points[i].forward);
			MathUtils.normalize(points[i].forward);
			
			// The normal comes from the stored side vector crossed with forward, so its direction
			// depends on the side read from the stream.
			MathUtils.cross(points[i].side, points[i].forward, points[i].normal);
			
			MathUtils.cross(points[i].forward, MathUtils.FIXED_UNIT_Y, points[i].flatSide);
			
			MathUtils.addScaled(points[i].center, points[i].side, points[i].halfWidth, points[i].rightEdge);
			MathUtils.addScaled(points[i].center, points[i].side, -points[i].halfWidth, points[i].leftEdge);
			
			// Each wall top sits halfWidth beyond the edge along side and 2 units up along the
			// normal.
			MathUtils.addScaled(points[i].rightEdge, points[i].side, MathUtils.toFixed(halfWidth), points[i].rightWall);
			MathUtils.addScaled(points[i].rightWall, points[i].normal, MathUtils.toFixed(2.0F), points[i].rightWall);
			MathUtils.addScaled(points[i].leftEdge, points[i].side, MathUtils.toFixed(-halfWidth), points[i].leftWall);
			MathUtils.addScaled(points[i].leftWall, points[i].normal, MathUtils.toFixed(2.0F), points[i].leftWall);
			// Wall normals lean the surface normal inward: normal minus side for the right wall,
			// normal plus side for the left.
			MathUtils.addScaled(points[i].normal, points[i].side, MathUtils.toFixed(-1.0F), points[i].rightWallNormal);
			MathUtils.normalize(points[i].rightWallNormal);
			MathUtils.add(points[i].normal, points[i].side, points[i].leftWallNormal);
			MathUtils.normalize(points[i].leftWallNormal);
			MathUtils.addScaled(points[i].center, points[i].side, points[i].halfWidth >> 1, points[i].rightLane);
			// The half width is negated before the shift, since unary minus binds tighter than >>.
			MathUtils.addScaled(points[i].center, points[i].side, -points[i].halfWidth >> 1, points[i].leftLane);
			
			i0++;
			i1++;
			
			if (i1 >= points.length)
				i1 = 0;
			
			if (i0 >= points.length)
				i0 = 0;
		}
		
		i1 = 1;
		for (int i = 0; i < points.length; i++)
		{
			MathUtils.cross(points[i].forward, MathUtils.FIXED_UNIT_Y, u2);
			MathUtils.cross(points[i1].side, MathUtils.FIXED_UNIT_Y, u3);
			
			// Crossing both vectors with unit Y drops their vertical parts, so the dot product
			// equals the horizontal dot product of this forward and the next point's side.
			points[i].curve = MathUtils.dotFixed(u2, u3);
			
			i1++;
			if (i1 >= points.length)
				i1 = 0;
		}
		
		// midpoints between each point and the next one
		i1 = 1;
		for (int i = 0; i < points.length; i++)
		{
			MathUtils.add(points[i].rightEdge, points[i1].rightEdge, points[i].rightEdgeMid);
			MathUtils.scale(points[i].rightEdgeMid, MathUtils.toFixed(.5f), points[i].rightEdgeMid);
			
			MathUtils.add(points[i].leftEdge, points[i1].leftEdge, points[i].leftEdgeMid);
			MathUtils.scale(points[i].leftEdgeMid, MathUtils.toFixed(.5f), points[i].leftEdgeMid);
			
			MathUtils.add(points[i].rightWall, points[i1].rightWall, points[i].rightWallMid);
			MathUtils.scale(points[i].rightWallMid, MathUtils.toFixed(.5f), points[i].rightWallMid);
			
			MathUtils.add(points[i].leftWall, points[i1].leftWall, points[i].leftWallMid);
			MathUtils.scale(points[i].leftWallMid, MathUtils.toFixed(.5f), points[i].leftWallMid);
			
			MathUtils.add(points[i].normal, points[i1].normal, points[i].normalMid);
			MathUtils.normalize(points[i].normalMid);
			
			MathUtils.add(points[i].center, points[i1].center, u2);
			MathUtils.scale(u2, MathUtils.toFixed(.5f), u2);
			// Side direction at the midpoint, from the midpoint of the centres to the right-edge
			// midpoint.
			MathUtils.subtract(points[i].rightEdgeMid, u2, points[i].sideMid);
			MathUtils.normalize(points[i].sideMid);
			
			MathUtils.add(points[i].rightWallNormal, points[i1].rightWallNormal, points[i].rightWallNormalMid);
			MathUtils.normalize(points[i].rightWallNormalMid);
			
			MathUtils.add(points[i].leftWallNormal, points[i1].leftWallNormal, points[i].leftWallNormalMid);
			MathUtils.normalize(points[i].leftWallNormalMid);
			
			i0++;
			i1++;
			
			if (i1 >= points.length)
				i1 = 0;
		}
		
		// With chunkSize 1 this is n + 1, clamped to n, so each point gets one chunk.
		int numChunks = (points.length + chunkSize) / chunkSize;
		
		if (numChunks > points.length)
			numChunks = points.length;
		
		Track.colors = new int[5][];
		for (int i = 0; i < Track.colors.length - 1; i++)
		{
			Track.colors[i] = new int[1];
			Track.colors[i][0] = colors[i];
		}
		
		Track.colors[4] = new int[1];
		// Fixed colour for part 4, which only the first chunk has; applyLighting never rewrites
		// it.
		Track.colors[4][0] = 0xff5050;
		
		Track.chunks = new Mesh[numChunks];
		
		int kz = 0;
		int kz2 = 1;
		for (int kk = 0; kk < Track.chunks.length; kk++)
		{
			batchSize = chunkSize;
			// Keeps the last chunk from running past the end of the loop.
			if (batchSize >= points.length - kz)
				batchSize = points.length - kz;
			
			// the first chunk has an extra part
			if (kk != 0)
			{
				vertices = new int[4][];
				weights = new int[4][];
			}
			else
			{
				vertices = new int[5][];
				weights = new int[5][];
			}
			
			// Each quad takes 18 ints, two triangles of three xyz vertices. Parts 0 and 1 are the
			// road from point to midpoint and from midpoint to next point. Parts 2 and 3 hold two
			// wall quads per point: right at even slots, left at odd ones.
			vertices[0] = new int[batchSize * 6 * 3];
			weights[0] = new int[batchSize * 6 * 3];
			vertices[1] = new int[batchSize * 6 * 3];
			weights[1] = new int[batchSize * 6 * 3];
			vertices[2] = new int[batchSize * 6 * 3 * 2];
			weights[2] = new int[batchSize * 6 * 3 * 2];
			vertices[3] = new int[batchSize * 6 * 3 * 2];
			weights[3] = new int[batchSize * 6 * 3 * 2];
			
			if (kk == 0)
			{
				// Part 4 holds one quad: the stretch of road added only at the first point.
				vertices[4] = new int[6 * 3];
				weights[4] = new int[6 * 3];
				
				chunks[kk] = new Mesh(5);
			}
			else
			{
				chunks[kk] = new Mesh(4);
			}
			
			int[] firstCenter = points[kz].center;
			
			int quads;
			for (quads = 0; quads < chunkSize; quads++)
			{
				// kz2 is the point after kz, wrapped so the last point joins point 0.
				if (kz2 >= points.length)
					kz2 = 0;
				
				if (kz == points.length)
					break;
				
				int k2 = quads;
				
				if (kk == 0)
				{
					int[] u0 = { 0, 0, 0 };
					int[] u1 = { 0, 0, 0 };
					int[] u4 = { 0, 0, 0 };
					int[] u5 = { 0, 0, 0 };
					
					// At the first point the road is split 3 units along each edge toward its
					// midpoint: part 4 covers edge to that split and part 0 starts from it.
					MathUtils.subtract(points[kz].leftEdgeMid, points[kz].leftEdge, u4);
					MathUtils.subtract(points[kz].rightEdgeMid, points[kz].rightEdge, u5);
					
					MathUtils.normalize(u4);
					MathUtils.normalize(u5);
					
					MathUtils.addScaled(points[kz].leftEdge, u4, MathUtils.toFixed(3.0F), u0);
					MathUtils.addScaled(points[kz].rightEdge, u5, MathUtils.toFixed(3.0F), u1);
					
					fillVertices(k2, 4,
						points[kz].rightEdge, points[kz].leftEdge, u1, u0, points[kz].normal, points[kz].normalMid);
					
					fillVertices(k2, 0,
						u1, u0, points[kz].rightEdgeMid, points[kz].leftEdgeMid, points[kz].normal, points[kz].normalMid);
					
					fillVertices(k2, 1,
						points[kz].rightEdgeMid, points[kz].leftEdgeMid, points[kz2].rightEdge, points[kz2].leftEdge, points[kz].normalMid, points[kz2].normal);
				}
				else
				{
					fillVertices(k2, 0,
						points[kz].rightEdge, points[kz].leftEdge, points[kz].rightEdgeMid, points[kz].leftEdgeMid, points[kz].normal, points[kz].normalMid);
					
					fillVertices(k2, 1,
						points[kz].rightEdgeMid, points[kz].leftEdgeMid, points[kz2].rightEdge, points[kz2].leftEdge, points[kz].normalMid, points[kz2].normal);
				}
				
				fillVertices(k2 * 2, 2,
					points[kz].rightWall, points[kz].rightEdge, points[kz].rightWallMid, points[kz].rightEdgeMid, points[kz].rightWallNormal, points[kz].rightWallNormalMid);
				
				fillVertices(k2 * 2, 3,
					points[kz].rightWallMid, points[kz].rightEdgeMid, points[kz2].rightWall, points[kz2].rightEdge, points[kz].rightWallNormalMid, points[kz2].rightWallNormal);
				
				fillVertices(k2 * 2 + 1, 2,
					points[kz].leftEdge, points[kz].leftWall, points[kz].leftEdgeMid, points[kz].leftWallMid, points[kz].leftWallNormal, points[kz].leftWallNormalMid);
				
				fillVertices(k2 * 2 + 1, 3,
					points[kz].leftEdgeMid, points[kz].leftWallMid, points[kz2].leftEdge, points[kz2].leftWall, points[kz].leftWallNormalMid, points[kz2].leftWallNormal);
				
				// kz / (n + 1) keeps the value below 256 for every point.
				Resources.updateProgress(256 * kz / (points.length + 1), true);
				
				kz++;
				kz2++;
			}
			
			// After the last chunk kz is back at 0, so secondCenter below is always a valid point.
			if (kz2 >= points.length)
				kz2 = 0;
			
			if (kz >= points.length)
				kz = 0;
			
			// Centre of the point after this chunk's last one, used with firstCenter for the
			// chunk's midpoint.
			int[] secondCenter = points[kz].center;
			
			if (quads != 0)
			{
				chunks[kk].dirty = true;
				
				// Undoes the ×64 that fillVertices applied when storing coordinates.
				chunks[kk].vertexScale = 1f / projectionScale;
				chunks[kk].translation[0] = 0;
				chunks[kk].translation[1] = 0;
				chunks[kk].translation[2] = 0;
				
				chunks[kk].layer = kk;
				chunks[kk].sized = true;
				
				// The midpoint of the chunk's first and following centres goes into the mesh's
				// rotation array.
				MathUtils.add(firstCenter, secondCenter, chunks[kk].rotation);
				MathUtils.scale(chunks[kk].rotation, MathUtils.toFixed(.5f), chunks[kk].rotation);
				
				chunks[kk].vertices = vertices;
				chunks[kk].shades = weights;
				chunks[kk].uvs = new int[vertices.length][];
				
				for (int k = 0; k < vertices.length; k++)
				{
					// Assigns the shared colour array by reference, so applyLighting's writes
					// reach this chunk.
					chunks[kk].materials[k] = Track.colors[k];
					chunks[kk].uvs[k] = new int[1];
				}
				
				chunks[kk].computeRadiusFromVertices(vertices);
				chunks[kk].transform.setIdentity();
				chunks[kk].setVisible(true);
			}
			
			// Cleared so the next chunk allocates fresh arrays instead of overwriting the ones
			// this mesh now holds.
			vertices = null;
			weights = null;
		}
		
		Resources.incrementStep();
	}
	
	public static boolean removeAllFromScene()
	{
		// Returns false with no chunks, or at the first null chunk; chunks before it have already
		// been removed.
		if (chunks != null)
		{
			for (int i = 0; i < chunks.length; i++)
			{
				if (chunks[i] == null)
					return false;
				
				SceneRenderer.removeObject(chunks[i]);
			}
			
			return true;
		}
		
		return false;
	}
	
	// Writes one quad as two triangles into the buffers of the given part.
	private static void fillVertices(int quads, int mode, int[] p0, int[] p1, int[] p2, int[] p3, int[] u4, int[] u5)
	{
		// Each quad starts 18 ints after the previous one in its part.
		int z = quads * 3 * 6;
		
		// Writes for a part the chunk lacks are skipped.
		if (mode < vertices.length)
		{
			// Triangles are (p1, p0, p3) and (p3, p0, p2); p0 and p1 are one end of the quad, p2
			// and p3 the other.
			vertices[mode][z + 0] = (int)(MathUtils.toFloat(p1[0]) * projectionScale);
			vertices[mode][z + 1] = (int)(MathUtils.toFloat(p1[1]) * projectionScale);
			vertices[mode][z + 2] = (int)(MathUtils.toFloat(p1[2]) * projectionScale);
			vertices[mode][z + 3] = (int)(MathUtils.toFloat(p0[0]) * projectionScale);
			vertices[mode][z + 4] = (int)(MathUtils.toFloat(p0[1]) * projectionScale);
			vertices[mode][z + 5] = (int)(MathUtils.toFloat(p0[2]) * projectionScale);
			vertices[mode][z + 6] = (int)(MathUtils.toFloat(p3[0]) * projectionScale);
			vertices[mode][z + 7] = (int)(MathUtils.toFloat(p3[1]) * projectionScale);
			vertices[mode][z + 8] = (int)(MathUtils.toFloat(p3[2]) * projectionScale);
			vertices[mode][z + 9] = (int)(MathUtils.toFloat(p3[0]) * projectionScale);
			vertices[mode][z + 10] = (int)(MathUtils.toFloat(p3[1]) * projectionScale);
			vertices[mode][z + 11] = (int)(MathUtils.toFloat(p3[2]) * projectionScale);
			vertices[mode][z + 12] = (int)(MathUtils.toFloat(p0[0]) * projectionScale);
			vertices[mode][z + 13] = (int)(MathUtils.toFloat(p0[1]) * projectionScale);
			vertices[mode][z + 14] = (int)(MathUtils.toFloat(p0[2]) * projectionScale);
			vertices[mode][z + 15] = (int)(MathUtils.toFloat(p2[0]) * projectionScale);
			vertices[mode][z + 16] = (int)(MathUtils.toFloat(p2[1]) * projectionScale);
			vertices[mode][z + 17] = (int)(MathUtils.toFloat(p2[2]) * projectionScale);
			
			// Vertices from the first end take normal u4 and those from the second take u5, each
			// scaled to units of 4096.
			weights[mode][z + 0] = weights[mode][z + 3] = weights[mode][z + 12] = (int)(MathUtils.toFloat(u4[0]) * 4096.0F);
			weights[mode][z + 1] = weights[mode][z + 4] = weights[mode][z + 13] = (int)(MathUtils.toFloat(u4[1]) * 4096.0F);
			weights[mode][z + 2] = weights[mode][z + 5] = weights[mode][z + 14] = (int)(MathUtils.toFloat(u4[2]) * 4096.0F);
			weights[mode][z + 6] = weights[mode][z + 9] = weights[mode][z + 15] = (int)(MathUtils.toFloat(u5[0]) * 4096.0F);
			weights[mode][z + 7] = weights[mode][z + 10] = weights[mode][z + 16] = (int)(MathUtils.toFloat(u5[1]) * 4096.0F);
			weights[mode][z + 8] = weights[mode][z + 11] = weights[mode][z + 17] = (int)(MathUtils.toFloat(u5[2]) * 4096.0F);
		}
	}
	
	/**
	 * Blends per channel by a/256 and then applies the channel scales. Example: red 32 toward 160
	 * with a = 128 gives 32 + 64 = 96, and a red scale of 256 keeps it at 96.
	 */
	public static int blendColor(int c0, int c1, int a)
	{
		if (a <= 0)
			a = 0;
		
		if (a >= 1 << 8)
			a = 1 << 8;
		
		int r0 = (c0 & 0xff0000) >> 16;
		int g0 = (c0 & 0x00ff00) >> 8;
		int b0 = (c0 & 0x0000ff);
		
		int r1 = (c1 & 0xff0000) >> 16;
		int g1 = (c1 & 0x00ff00) >> 8;
		int b1 = (c1 & 0x0000ff);
		
		int r2 = r1 - r0;
		int g2 = g1 - g0;
		int b2 = b1 - b0;
		
		// The mask applies to the sum, because + binds tighter than &.
		int r = r0 + (r2 * a >> 8) & 0xff;
		int g = g0 + (g2 * a >> 8) & 0xff;
		int b = b0 + (b2 * a >> 8) & 0xff;
		
		// A scale of 256 leaves a channel unchanged; the result is then clamped to 0..255.
		int _r = r * redScale >> 8;
		int _g = g * greenScale >> 8;
		int _b = b * blueScale >> 8;
		
		if (_r <= 0)
			_r = 0;
		
		if (_r >= 255)
			_r = 255;
		
		if (_g <= 0)
			_g = 0;
		
		if (_g >= 255)
			_g = 255;
		
		if (_b <= 0)
			_b = 0;
		
		if (_b >= 255)
			_b = 255;
		
		return (_r << 16) | (_g << 8) | _b;
	}
	
	public static void applyLighting(float a, boolean highlighted)
	{
		if (palette == null)
			return;
		
		float s = SceneRenderer.speedScale;
		
		// Each channel scale comes from one byte of the frame counter, times speedScale.
		redScale = (int)(((SceneRenderer.frameCounter >> 16) & 0xff) * s);
		greenScale = (int)(((SceneRenderer.frameCounter >> 8) & 0xff) * s);
		blueScale = (int)(((SceneRenderer.frameCounter) & 0xff) * s);
		
		int road = 0;
		int f = 0;
		int tr = 0;
		int grass = 0;
		
		if (!highlighted)
		{
			// a from 0 to 1 becomes a weight of 0 to 256: 0 gives the base tint and 1 gives the
			// palette colour.
			road = blendColor(0x205050, palette[0], (int)(a * (1 << 8)));
			f = blendColor(0x153030, palette[1], (int)(a * (1 << 8)));
			tr = blendColor(0x40A0A0, palette[2], (int)(a * (1 << 8)));
			grass = blendColor(0x306060, palette[3], (int)(a * (1 << 8)));
		}
		else
		{
			road = blendColor(0x704020, palette[0], (int)(a * (1 << 8)));
			f = blendColor(0x703014, palette[1], (int)(a * (1 << 8)));
			tr = blendColor(0xE08040, palette[2], (int)(a * (1 << 8)));
			grass = blendColor(0xC06028, palette[3], (int)(a * (1 << 8)));
		}
		
		// These entries are the arrays the chunks use as materials.
		colors[0][0] = road;
		colors[1][0] = f;
		colors[2][0] = tr;
		colors[3][0] = grass;
		
		// The same four colours are copied into RaceScreen fields.
		RaceScreen.roadColor = road;
		RaceScreen.boostMeterColor = f;
		RaceScreen.trimColor = tr;
		RaceScreen.grassColor = grass;
	}
	
	public static int[] readPreviewPoints(DataInputStream s, int size)
	{
		int[] previewPoints = null;
		
		try
		{
			// Point count as a signed short.
			int i0 = s.readShort();
			
			int i1 = 0;
			int j1 = 0;
			int i2 = 0;
			int j2 = 0;
			
			previewPoints = new int[2 * i0];
			
			for (int i = 0; i < i0; i++)
			{
				int i_ = (i << 1);
				
				// Each record is 32 bytes, the layout readTrack reads: only the first and third
				// floats are used, halved, and the rest are skipped.
				previewPoints[i_] = MathUtils.toFixed(s.readFloat() / 2);
				s.skipBytes(4);
				previewPoints[i_ + 1] = MathUtils.toFixed(s.readFloat() / 2);
				s.skipBytes(4 * 5);
				
				// Tracks the bounding box: i1 and j1 are the min and max of the first coordinate,
				// j2 and i2 the min and max of the second.
				if (i == 0)
				{
					i1 = previewPoints[i_];
					j1 = i1;
					j2 = previewPoints[i_ + 1];
					i2 = j2;
				}
				else
				{
					if (previewPoints[i_] < i1)
						i1 = previewPoints[i_];
					
					if (previewPoints[i_] > j1)
						j1 = previewPoints[i_];
					
					if (previewPoints[i_ + 1] < j2)
						j2 = previewPoints[i_ + 1];
					
					if (previewPoints[i_ + 1] > i2)
						i2 = previewPoints[i_ + 1];
				}
			}
			
			int l0 = j1 - i1;
			int l1 = i2 - j2;
			
			// Shifting by minus half the extent minus the minimum centres each range on zero; x
			// from 10 to 30 gets t0 = -20 and spans -10..10.
			int t0 = -(l0 >> 1) - i1;
			int t1 = -(l1 >> 1) - j2;
			
			int l = 0;
			if (l0 > l1)
				l = l0;
			else
				l = l1;
			
			// center the points and fit the larger extent to size
			if (l != 0)
			{
				// Dividing by the larger extent keeps proportions; in that example size 100 maps
				// 10 to 50, so the outline spans -size/2..size/2. If every point coincides, l is 0
				// and the points stay unscaled.
				for (int i = 0; i < i0; i++)
				{
					int i_ = (i << 1);
					
					previewPoints[i_] = (previewPoints[i_] + t0) * size / l;
					previewPoints[i_ + 1] = (previewPoints[i_ + 1] + t1) * size / l;
				}
			}
		}
		catch (Exception ex)
		{
			// After an error the caller gets null or a partly filled array.
			Main.showError("readFromStreamForPreview exception: " + ex.toString());
		}
		
		return previewPoints;
	}
	
	/**
	 * Each point record is eight floats: a position, the side vector, and two scalars, all
	 * turned into fixed point. Returns false after reporting any read error, and points may then
	 * be partly filled.
	 */
	public static boolean readTrack(DataInputStream s)
	{
		Resources.updateProgress(0, true);
		
		try
		{
			// A negative count makes the allocation throw, which is reported and returns false
			// like any read error.
			int numPoints = s.readShort();
			points = new TrackPoint[numPoints];
			
			for (int k = 0; k < numPoints; k++)
			{
				points[k] = new TrackPoint();
				points[k].center[0] = MathUtils.toFixed(s.readFloat());
				points[k].center[1] = MathUtils.toFixed(s.readFloat());
				points[k].center[2] = MathUtils.toFixed(s.readFloat());
				points[k].side[0] = MathUtils.toFixed(s.readFloat());
				points[k].side[1] = MathUtils.toFixed(s.readFloat());
				points[k].side[2] = MathUtils.toFixed(s.readFloat());
				points[k].halfWidth = MathUtils.toFixed(s.readFloat());
				points[k].indexCount = MathUtils.toFixed(s.readFloat());
				
				// Reaches exactly 256 after the last point.
				Resources.updateProgress(256 * (k + 1) / numPoints, true);
			}
		}
		catch (Exception ex)
		{
			Main.showError("Level read exception: " + ex.toString());
			return false;
		}
		
		Resources.incrementStep();
		return true;
	}
	
	public static void release()
	{
		palette = null;
		
		// Each point's buffers are cleared before the array is dropped.
		if (points != null)
		{
			for (int i = 0; i < points.length; i++)
			{
				points[i].clearBuffers();
				points[i] = null;
			}
			
			points = null;
		}
		
		if (chunks != null)
		{
			for (int i = 0; i < chunks.length; i++)
			{
				chunks[i].release();
				chunks[i] = null;
			}
			
			chunks = null;
		}
		
		if (colors != null)
		{
			for (int i = 0; i < colors.length; i++)
				colors[i] = null;
			
			colors = null;
		}
		
		vertices = null;
		weights = null;
	}
	/**
	 * Returns false with no chunks, or at the first null chunk; chunks before it have already been
	 * added.
	 */
	public static boolean addAllToScene()
	{
		if (chunks != null)
		{
			for (int i = 0; i < chunks.length; i++)
			{
				if (chunks[i] == null)
					return false;
				
				SceneRenderer.addObject(chunks[i]);
			}
			
			return true;
		}
		
		return false;
	}
}
