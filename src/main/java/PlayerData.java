/**
 * Created once when the resources load. Progress itself lives in GameScene, TextScroller and the
 * record stores of TankGameCanvas.
 */
public final class PlayerData {
}
