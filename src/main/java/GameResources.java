/// resource paths and sizes used by the game
interface GameResources
{
    /**
     * animPaths has six entries while sizes has five, so indexes do not line up.
     */
    public final static String[] animPaths = new String[]{"/a1", "/a2", "/a4", "/a5", "/a7", "/a8",};
    public final static String[] sprPaths = new String[]{"/spr1", "/spr2", "/spr3", "/spr4", "/spr5", "/spr6"};
	public final static int[] sizes = new int[]{260, 380, 380, 260, 880};
}
