public final class WallSegment {
	/**
	 * Coordinates stay zero until a caller assigns them; neither constructor sets them.
	 */
	public int startX;
	public int startY;
	public int endX;
	public int endY;
	
	private WallSegment(GolfCanvas canvas) {}
	
	/**
	 * The AccessTag argument carries nothing, and canvas is ignored.
	 */
	public WallSegment(GolfCanvas canvas, AccessTag accessTag) {
		this(canvas);
	}
}
