package hmi.apps.deviceBrowser.components;

import javafx.animation.FadeTransition;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

/**
 * Button with a graphic and a mini icon in its upper right corner, which fades in while the pointer rests on the
 * button. A click on the mini icon does not fire the button.
 */
public class MiniIconAnimationButton extends Button {

    private final ImageView miniIcon;

    public MiniIconAnimationButton(String text, Node graphic, ImageView miniIcon) {
        super(text);
        this.miniIcon = miniIcon;
        StackPane.setAlignment(miniIcon, Pos.TOP_RIGHT);
        setGraphic(new StackPane(graphic, miniIcon));
        setContentDisplay(ContentDisplay.TOP);
        setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        // The mini icon stays invisible until the pointer rests on the button.
        miniIcon.setOpacity(0);
        // Consuming the press keeps the button from arming, so a click on the mini icon never
        // fires the button.
        miniIcon.addEventHandler(MouseEvent.MOUSE_PRESSED, MouseEvent::consume);
        FadeTransition fade = new FadeTransition(Duration.millis(300), miniIcon);
        // Stopping first lets the new fade start from the current opacity, so leaving halfway
        // reverses smoothly.
        hoverProperty().addListener((observable, oldValue, hover) -> {
            fade.stop();
            fade.setToValue(hover ? 1 : 0);
            fade.play();
        });
    }

    public ImageView getImageView() {
        return miniIcon;
    }
}
