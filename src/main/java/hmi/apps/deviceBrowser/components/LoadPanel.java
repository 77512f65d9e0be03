/*
 * Shows a translucent overlay with a faint progress indicator and a small "X" cancel control while
 * work runs. start() shows the panel at full opacity, and stop() fades it out over 700 ms and then
 * hides it. Pressing the cancel control first notifies the optional listener and then calls
 * stop(). The cancel control sits in a Group, and its scale is bound to its own width so that it
 * renders about 70 units wide.
 */
package hmi.apps.deviceBrowser.components;

import hmi.brandlabeling.base.AbstractCompanyDefaults;

import javafx.animation.FadeTransition;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.util.Duration;

/**
 * A simple progress overlay panel.
 */
public final class LoadPanel extends StackPane {

    /**
     * One 700 ms fade from opacity 1 to 0, built once in the constructor; start() and stop() both
     * drive it.
     */
    private final FadeTransition fadeTransition;
    private final ProgressIndicator progressIndicator = new ProgressIndicator();
    private DoubleBinding scaleFactor;
    private InteruptionLister listener;

    public LoadPanel() {
        setVisible(false);
        getStylesheets().add(getClass().getResource(AbstractCompanyDefaults.getString("DEVICE_BROWSER_GLOBAL_CSS_PATH")).toExternalForm());
        getStyleClass().add("loadPanel");
        // The indicator is kept faint and scaled down so it does not cover the content under the
        // overlay.
        progressIndicator.setOpacity(0.4f);
        progressIndicator.setStyle("-fx-progress-color: gray; -fx-scale-x: 0.3px; -fx-scale-y: 0.3px;");
        // Scale factor is 70 divided by the region's width, so a width of 30 gives a factor of
        // about 2.33 on both axes.
        final Group r = scaleTo(70,
                cancelButton(textCloseIcon(), (ActionEvent event) -> {
                    if (listener != null) {
                        listener.interupted();
                    }
                    // Runs after the listener, so the listener sees the panel still visible and
                    // the fade then starts.
                    LoadPanel.this.stop();
                }));
        StackPane.setAlignment(r, Pos.CENTER);
        StackPane.setMargin(r, new Insets(4, 4, 4, 4));
        getChildren().addAll(progressIndicator, r);

        fadeTransition = new FadeTransition(Duration.millis(700), this);
        fadeTransition.setFromValue(1.0);
        fadeTransition.setToValue(0.0);
        fadeTransition.setCycleCount(1);
        fadeTransition.setAutoReverse(false);
    }

    public void setListener(InteruptionLister listener) {
        this.listener = listener;
    }

    private Region cancelButton(Node closeIcon, EventHandler<ActionEvent> actionHandler) {
        final double BUTTON_SIZE = 30;
        final StackPane closeButton = new StackPane();
        closeButton.getStyleClass().add("cancelButton");
        final Button button = new Button();
        button.setOnAction(actionHandler);
        // Lets clicks pass through the "X" text to the button underneath.
        closeIcon.setMouseTransparent(true);
        closeButton.getChildren().addAll(button, closeIcon);

        button.setMinSize(BUTTON_SIZE, BUTTON_SIZE);
        closeButton.setPrefSize(BUTTON_SIZE, BUTTON_SIZE);
        // NEGATIVE_INFINITY is Region.USE_PREF_SIZE, which caps the max size at the 30x30
        // preferred size so the surrounding StackPane cannot stretch it.
        closeButton.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

        return closeButton;
    }

    private Node textCloseIcon() {
        final Text text = new Text("X");
        text.getStyleClass().add("text");
        return text;
    }

    private Group scaleTo(double size, Region region) {
        Group g = new Group(region);
        // Kept in a field, so the binding stays reachable for as long as the panel exists.
        scaleFactor = new SimpleDoubleProperty(size).divide(region.widthProperty());
        region.scaleXProperty().bind(scaleFactor);
        region.scaleYProperty().bind(scaleFactor);
        return g;
    }

    public void start() {
        setOpacity(1.0);
        // Stopping a running fade keeps its onFinished handler from firing, so a stop() followed
        // quickly by start() does not hide the panel that was just shown.
        fadeTransition.stop();
        setVisible(true);
    }

    public void stop() {
        fadeTransition.play();
        // The panel is hidden only when the fade reaches zero opacity; until then it stays visible
        // and still takes input.
        fadeTransition.setOnFinished(e -> setVisible(false));
    }

    /**
     * Callback that the cancel control runs before the panel fades out.
     */
    public interface InteruptionLister {

        void interupted();
    }
}
