/*
 * Ordered startup stages. For example, BIND.isAtLeast(ENGINE) is true because 2 >= 1.
 */
package app.state;

public enum StartupStage {
    OFF(0),
    ENGINE(1),
    BIND(2),
    PREVIEW(3);

    private int level;

    StartupStage(int level) {
        this.level = level;
    }

    public boolean isAtLeast(StartupStage stage) {
        return this.level >= stage.level;
    }
}
