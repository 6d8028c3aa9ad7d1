/*
 * Fills a battle detail screen from a single Battle model. setBattle stores the model and bindAll
 * then runs a series of binders, each of which looks up its own views on the activity and sets
 * text, visibility or images. The format helpers turn nullable model fields into display strings,
 * using the Side enum to pick the player or opponent getter so one helper serves both columns.
 * Army list codes become tappable links that start ArmyListViewActivity. The opponent portrait is
 * loaded by an ImageLoadTask.
 */
package dalbenex.irongrudge3.scenarioview;

import android.app.Activity;
import android.content.Intent;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import dalbenex.irongrudge3.ArmyListViewActivity;
import dalbenex.irongrudge3.BattleHelper;
import dalbenex.irongrudge3.ImageLoadTask;
import dalbenex.irongrudge3.R;
import dalbenex.irongrudge3.model.Battle;

/**
 * Fills the battle view's views from one Battle. setBattle must be called before bindAll,
 * because every binder reads the battle field without a null check.
 */
public class ScenarioBinder {

    /**
     * Set once in the constructor and used for view lookups, BattleHelper access, the date format
     * and starting the army list activity.
     */
    private final Activity activity;
    /**
     * Replaced by setBattle and read by every binder. The army list click listeners also read it
     * at the moment of the click.
     */
    private Battle battle;

    /**
     * Lets the paired format helpers choose between the player getter and the opponent getter
     * without duplicating the null handling.
     */
    private enum Side {
        PLAYER,
        OPPONENT
    }

    public ScenarioBinder(Activity activity) {
        this.activity = activity;
    }

    private void bindScenarioText() {
        TextView textView = (TextView) activity.findViewById(R.id.scenariotext);
        // A missing scenario still sets the text, to an empty string, so a rebind clears a name
        // left over from an earlier battle.
        String text = battle.getScenario() == null ? "" : battle.getScenario().getName();
        textView.setText(text);
    }

    /**
     * A null value gives an empty string and a number gives its decimal text, so 50 becomes "50".
     * The control point and kill point helpers below follow the same pattern.
     */
    private String formatArmyPoints(Side side) {
        final Integer points;
        if (side == Side.PLAYER) {
            points = battle.getArmyPoints();
        } else {
            points = battle.getOpponentArmyPoints();
        }
        if (points == null) {
            return "";
        } else {
            return String.valueOf(points);
        }
    }

    /**
     * The caster name and short name are only looked up when an id is present, and they are joined
     * over two lines. For example, the name "X" and the short name "Y" give "X\n (Y)".
     */
    private String formatCaster(Side side) {
        BattleHelper helper = BattleHelper.getInstance(activity);
        final Long casterId;
        if (side == Side.PLAYER) {
            casterId = battle.getCasterId();
        } else {
            casterId = battle.getOpponentCasterId();
        }
        if (casterId == null) {
            return "";
        } else {
            return helper.getCasterName(casterId) + "\n (" + helper
                    .getCasterShortName(casterId) + ")";
        }
    }

    private String formatControlPoints(Side side) {
        final Integer points;
        if (side == Side.PLAYER) {
            points = battle.getControlPoints();
        } else {
            points = battle.getOpponentControlPoints();
        }
        if (points == null) {
            return "";
        } else {
            return String.valueOf(points);
        }
    }

    private String formatDate() {
        if (battle.getDate() == null) {
            return "";
        }
        // The Android DateFormat helper returns a formatter that follows the device's locale and
        // the user's date settings, rather than a fixed pattern.
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(activity);
        return dateFormat.format(battle.getDate());
    }

    private String formatEvent() {
        if (battle.getEvent() == null) {
            return "";
        } else {
            return battle.getEvent().getName();
        }
    }

    private int getFactionImageResource(Side side) {
        // The faction id is passed on even when it is null. Which icon comes back is decided by
        // BattleHelper.
        return BattleHelper.getIconResource(side == Side.PLAYER ? battle.getFactionId() : battle
                .getOpponentFactionId());
    }

    private String formatFaction(Side side) {
        return BattleHelper.getInstance(activity).getFactionName(side == Side.PLAYER ? battle
                .getFactionId() : battle.getOpponentFactionId());
    }

    private String formatInitiative() {
        // The initiative value is handed over as is, including null, and BattleHelper chooses the
        // text.
        return BattleHelper.getInstance(activity).getInitiativeText(battle.getInitiative());
    }

    private String formatKillPoints(Side side) {
        final Integer points;
        if (side == Side.PLAYER) {
            points = battle.getKillPoints();
        } else {
            points = battle.getOpponentKillPoints();
        }
        if (points == null) {
            return "";
        } else {
            return String.valueOf(points);
        }
    }

    private String formatArmySize() {
        if (battle.getArmySize() == null) {
            return "";
        } else {
            return String.valueOf(battle.getArmySize());
        }
    }

    /**
     * The visibility is set on both branches because a rebind with a different battle may need to
     * show a view that an earlier bind hid, or hide one it showed.
     */
    private void bindArmyList() {
        final TextView armyListText = (TextView) activity.findViewById(R.id.armylisttext);
        if (battle.getArmyList() != null) {
            armyListText.setVisibility(View.VISIBLE);
            // Underlined text acts as a link to the army list
            SpannableString spannable = new SpannableString(battle.getArmyList().getCode());
            // Underlines the whole code, from 0 to its length, so the entire text looks like a
            // link.
            spannable.setSpan(new UnderlineSpan(), 0, spannable.length(), 0);
            armyListText.setText(spannable);
            armyListText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reads the battle when the view is clicked rather than when it was bound,
                    // so a later setBattle changes which list opens.
                    openArmyList(battle.getArmyList().getId());
                }
            });
        } else {
            armyListText.setVisibility(View.GONE);
        }
    }

    private void openArmyList(Long armyListId) {
        Intent intent = new Intent(activity, ArmyListViewActivity.class);
        // The list id travels under the "rowId" extra, and the activity is started for a result
        // with request code 0.
        intent.putExtra("rowId", armyListId);
        activity.startActivityForResult(intent, 0);
    }

    private void bindCaster() {
        TextView castertext = (TextView) activity.findViewById(R.id.castertext);
        castertext.setText(formatCaster(Side.PLAYER));
    }

    private void bindDate() {
        TextView datetext = (TextView) activity.findViewById(R.id.datetext);
        datetext.setText(formatDate());
    }

    private void bindFaction() {
        TextView factiontext = (TextView) activity.findViewById(R.id.factiontext);
        factiontext.setText(formatFaction(Side.PLAYER));
        ImageView factionimage = (ImageView) activity.findViewById(R.id.factionimage);
        factionimage.setImageResource(getFactionImageResource(Side.PLAYER));
    }

    /**
     * Works like bindArmyList but uses the opponent's list and views. Its listener also reads the
     * battle at click time.
     */
    private void bindOpponentArmyList() {
        final TextView armyListText = (TextView) activity.findViewById(R.id.opponentarmylisttext);
        if (battle.getOpponentArmyList() != null) {
            armyListText.setVisibility(View.VISIBLE);
            SpannableString spannable = new SpannableString(battle.getOpponentArmyList().getCode());
            spannable.setSpan(new UnderlineSpan(), 0, spannable.length(), 0);
            armyListText.setText(spannable);
            armyListText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openArmyList(battle.getOpponentArmyList().getId());
                }
            });
        } else {
            armyListText.setVisibility(View.GONE);
        }
    }

    private void bindOpponentCaster() {
        TextView castertext = (TextView) activity.findViewById(R.id.opponentcastertext);
        castertext.setText(formatCaster(Side.OPPONENT));
    }

    private void bindOpponentFaction() {
        TextView factiontext = (TextView) activity.findViewById(R.id.opponentfactiontext);
        factiontext.setText(formatFaction(Side.OPPONENT));
        ImageView factionimage = (ImageView) activity.findViewById(R.id.opponentfactionimage);
        factionimage.setImageResource(getFactionImageResource(Side.OPPONENT));
    }

    /**
     * Without an opponent, both the name and its header are hidden. The portrait view is not
     * touched in that case, so it keeps whatever image an earlier bind loaded.
     */
    private void bindOpponent() {
        final TextView opponenttext = (TextView) activity.findViewById(R.id.opponenttext);
        if (battle.getOpponent() == null) {
            opponenttext.setVisibility(View.GONE);
            activity.findViewById(R.id.opponentheader).setVisibility(View.GONE);
        } else {
            opponenttext.setVisibility(View.VISIBLE);
            activity.findViewById(R.id.opponentheader).setVisibility(View.VISIBLE);
            opponenttext.setText(battle.getOpponent().getName());
            String filename = battle.getOpponent().getImagePath();
            // The portrait is requested only when an opponent exists, and loadPortrait checks the
            // file itself.
            loadPortrait(filename);
        }
    }

    /**
     * Binds both the player and opponent point columns, then the event, initiative and comment.
     * Every value except the comment goes through a helper that turns null into an empty string.
     */
    private void bindPoints() {
        final TextView controlpointstext = (TextView) activity.findViewById(R.id.controlpointstext);
        controlpointstext.setText(formatControlPoints(Side.PLAYER));
        final TextView armypointstext = (TextView) activity.findViewById(R.id.armypointstext);
        armypointstext.setText(formatArmyPoints(Side.PLAYER));
        final TextView killpointstext = (TextView) activity.findViewById(R.id.killpointstext);
        killpointstext.setText(formatKillPoints(Side.PLAYER));
        final TextView opponentcontrolpointstext = (TextView) activity.findViewById(R.id
                .opponentcontrolpointstext);
        opponentcontrolpointstext.setText(formatControlPoints(Side.OPPONENT));
        final TextView opponentarmypointstext = (TextView) activity.findViewById(R.id
                .opponentarmypointstext);
        opponentarmypointstext.setText(formatArmyPoints(Side.OPPONENT));
        final TextView opponentkillpointstext = (TextView) activity.findViewById(R.id
                .opponentkillpointstext);
        opponentkillpointstext.setText(formatKillPoints(Side.OPPONENT));
        final TextView eventtext = (TextView) activity.findViewById(R.id.eventtext);
        eventtext.setText(formatEvent());
        final TextView initiativetext = (TextView) activity.findViewById(R.id.initiativetext);
        initiativetext.setText(formatInitiative());
        final TextView comment = (TextView) activity.findViewById(R.id.commenttext);
        // The comment is passed straight through without a null check of its own.
        comment.setText(battle.getComment());
    }

    private void bindArmySize() {
        final TextView armySizeText = (TextView) activity.findViewById(R.id.armysizetext);
        armySizeText.setText(formatArmySize());
    }

    private void loadPortrait(final String filename) {
        // Only load when the image file is present on disk
        if (filename != null && new File(filename).exists()) {
            ImageView imageView = (ImageView) activity.findViewById(R.id.portrait);
            // The view is tagged with the file path before the task is built, because the task is
            // given only the view.
            imageView.setTag(filename);
            ImageLoadTask task = new ImageLoadTask(imageView);
            task.setCornerRadius(50.0F);
            task.execute();
        }
    }

    /**
     * The text and the colour come from BattleHelper for the same result value.
     */
    private void bindResult() {
        TextView resulttext = (TextView) activity.findViewById(R.id.resulttext);
        Integer result = battle.getResult();
        BattleHelper helper = BattleHelper.getInstance(activity);
        String resultString = helper.getResultText(result);
        Integer color = helper.getResultColor(result);
        // When there is no result text, the field is cleared and its text colour is left as it
        // was.
        if (resultString == null) {
            resulttext.setText("");
        } else {
            // The colour is applied before the text, so the new text appears in the colour that
            // matches the result.
            resulttext.setTextColor(color);
            resulttext.setText(resultString);
        }
    }

    /**
     * Only stores the model. Nothing on screen changes until bindAll runs.
     */
    public void setBattle(Battle battle) {
        this.battle = battle;
    }

    /**
     * Each binder looks up its own views, so this order does not feed values from one step to the
     * next. Call it again after setBattle to refresh the screen.
     */
    public void bindAll() {
        bindFaction();
        bindCaster();
        bindArmyList();
        bindOpponent();
        bindOpponentFaction();
        bindOpponentCaster();
        bindOpponentArmyList();
        bindDate();
        bindScenarioText();
        bindResult();
        bindArmySize();
        bindPoints();
    }
}
