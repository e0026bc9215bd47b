/**
 * A body on the table: a ball (kind 1), a cushion (8) or a pocket (16). Positions are table pixels
 * in 14-bit fixed point with Y pointing up; direction is a unit vector. The statics hold the last
 * trace of the aim prediction.
 */
public class SceneManager {

	public static SceneManager traceBall;
	public static SceneManager lastHit;
	public static SceneManager hitBall;
	public static int searching;
	// What a trace stops at on the cloth's edge.
	private static SceneManager cushion = new SceneManager(8);
	public int posX;
	public int posY;
	public int[] direction = new int[2];
	public int speed;
	public int spinX;
	public int spinY;
	public int[] velocity = new int[2];
	public int travelled;
	public int number;
	public Sprite sprite;
	public int kind;
	public SceneManager ball;

	public SceneManager(int kind) {
		this.kind = kind;
	}

	public static void resetPrediction() {
		GameGraphics.cueBall.ball.posX = GameGraphics.cueBall.posX;
		GameGraphics.cueBall.ball.posY = GameGraphics.cueBall.posY;
		SceneManager.lastHit = null;
		SceneManager.hitBall = null;
	}

	/**
	 * Moves ball a pixel along its direction for each unit of budget until it meets a ball, a
	 * pocket or the cushion, and returns the budget left; -1 when the budget runs out first. The
	 * game traces only to predict the aim: predicting is always set.
	 */
	public static int trace(SceneManager ball, int budget, boolean predicting) {
		if (ball.speed == 0) {
			return budget;
		}
		long diameter = GameGraphics.ballSize << 14;
		int radius = GameGraphics.ballSize << 13;
		while (budget > 0) {
			--budget;
			ball.posX += ball.direction[0];
			ball.posY += ball.direction[1];
			for (int i = 1; i < 16; ++i) {
				SceneManager other = GameGraphics.balls[i];
				if (other == null || other == ball) continue;
				long dx = other.posX - ball.posX;
				long dy = other.posY - ball.posY;
				if (dx * dx + dy * dy < diameter * diameter) {
					SceneManager.hit(ball, other, dx, dy);
					return budget;
				}
			}
			for (int k = 0; k < 6; ++k) {
				// A ball whose centre comes within the pocket's 6-pixel radius drops in.
				long dx = GameGraphics.pockets[k].posX - ball.posX;
				long dy = GameGraphics.pockets[k].posY - ball.posY;
				if (dx * dx + dy * dy < (36L << 28)) {
					SceneManager.lastHit = GameGraphics.pockets[k];
					return budget;
				}
			}
			// The cloth spans the pockets, pocket 0 at its top left and 5 at its bottom right.
			boolean side = ball.posX < GameGraphics.pockets[0].posX + radius || ball.posX > GameGraphics.pockets[5].posX - radius;
			if (side || ball.posY > GameGraphics.pockets[0].posY - radius || ball.posY < GameGraphics.pockets[5].posY + radius) {
				ball.direction[side ? 0 : 1] = -ball.direction[side ? 0 : 1];
				SceneManager.lastHit = SceneManager.cushion;
				return budget;
			}
		}
		SceneManager.searching = 1;
		return -1;
	}

	// The ball hit takes the direction of the line of centres. The moving ball keeps the part of
	// its direction across that line and the same share of its speed.
	private static void hit(SceneManager ball, SceneManager other, long dx, long dy) {
		double length = Math.sqrt(dx * dx + dy * dy);
		double normalX = dx / length;
		double normalY = dy / length;
		other.direction[0] = (int)(normalX * 16384);
		other.direction[1] = (int)(normalY * 16384);
		double along = (ball.direction[0] * normalX + ball.direction[1] * normalY) / 16384;
		double restX = ball.direction[0] / 16384.0 - along * normalX;
		double restY = ball.direction[1] / 16384.0 - along * normalY;
		double rest = Math.sqrt(restX * restX + restY * restY);
		ball.speed = (int)(ball.speed * rest);
		if (rest > 0) {
			ball.direction[0] = (int)(restX / rest * 16384);
			ball.direction[1] = (int)(restY / rest * 16384);
		}
		SceneManager.lastHit = other;
		SceneManager.hitBall = other;
	}
}
