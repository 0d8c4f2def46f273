public final class GolfCanvas$1 {
	public int startX;
	public int startY;
	public int endX;
	public int endY;
	
	private GolfCanvas$1(GolfCanvas canvas) {}
	
	/**
	 * The GolfCanvas$2 argument carries nothing, and canvas is ignored.
	 */
	public GolfCanvas$1(GolfCanvas canvas, GolfCanvas$2 accessTag) {
		this(canvas);
	}
}
