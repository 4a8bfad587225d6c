/**
 * Holds the state every world object shares: a kind tag the constructor picks from the runtime
 * subclass, integer position, speed and angle triples, a scene node, and its place on the track
 * loop. After dispose the node and arrays are gone.
 */
public class GameObject {
	public static final int KIND_OBJECT = 0;
	public static final int KIND_KART = 1;
	public static final int KIND_PROJECTILE = 2;
	
	public int kind;
	public boolean active;
	public boolean visible;
	
	public SceneNode node;
	
	public String label;
	
	public int[] positions = new int[3];
	public int[] speeds = new int[3];
	public int[] angles = new int[3];
	
	public float offsetX;
	public float offsetY;
	public float offsetZ;
	
	public int index;
	
	public long laneMask;
	
	public float mass = 50;
	/**
	 * Computed once from the initial mass when the object is built; assigning mass later does not
	 * change fixedMass.
	 */
	public int fixedMass = MathUtils.toFixed(mass);
	
	public int stepCount;
	
	public int segmentIndex;
	public int nextIndex;
	public int prevIndex;
	
	public GameObject()
	{
		if (this instanceof Kart)
			this.kind = KIND_KART;
		else if (this instanceof Projectile)
			this.kind = KIND_PROJECTILE;
		else
			this.kind = KIND_OBJECT;
	}
	
	public void tick() {}
	
	public void addToScene() { SceneRenderer.addObject(node); }
	public void removeFromScene() { SceneRenderer.removeObject(node); }
	
	public void dispose()
	{
		if (node != null)
			node.release();
		
		node = null;
		
		positions = null;
		speeds = null;
		angles = null;
	}
	
	/**
	 * Neighbours wrap around Track.points, so a track must be loaded first; with 10 points,
	 * segment 9 gives next 0 and previous 8, and laneMask gets bits 9 and 0.
	 */
	public void setSegment(int segmentIndex)
	{
		this.segmentIndex = segmentIndex;
		nextIndex = segmentIndex + 1;
		
		if (nextIndex >= Track.points.length)
			nextIndex = 0;
		
		prevIndex = segmentIndex - 1;
		
		if (prevIndex < 0)
			prevIndex = Track.points.length - 1;
		
		// The shifts are done in long, so each segment up to index 63 has its own bit.
		laneMask = (1L << this.segmentIndex) | (1L << nextIndex);
	}
	
	public void setNode(SceneNode node) { this.node = node; }
	public SceneNode getNode() { return node; }
	
	public void countActive()
	{
		if (active)
			MathUtils.extraCount++;
	}
}
