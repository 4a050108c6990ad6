/*
 * Runs one match of a shooting contest for up to eight players, from seating and rounds through
 * tie-breaks to the game-over menu. setState enters states 0 to 5, and state 6, set by init, means
 * no match is running. onTick and onTickJump advance these states each frame, while key presses
 * drive the shooter through setPhase, releaseBall and onShot. recordShot writes each player's
 * per-round Vectors and re-sorts ranking with compareRanking, and that order decides who survives
 * each cut. A sliding panel built from three TextBox columns shows messages and standings, and
 * save and load write the whole state in one fixed order that must stay matched.
 */
package raltetor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The shared constants this class reads (negativeIds, courtSet) are taken from GameConfig by name.
 */
public final class MatchScreen
    implements GameConfig, NameTable
{

    /**
     * Every timer, panel column, ball slot and player slot is allocated here once. setupPlayers
     * and resetMatch later refill the same SaveData objects, so a player's identity is its slot in
     * players[], which indexOfPlayer and the save format depend on. midlet is set from
     * GameMidlet.instance here and set again by init.
     */
    public MatchScreen()
    {
        shotClock = new PausableTimer();
        activeBall = new ShotAnimation();
        titleText = null;
        tieRound = false;
        blinkTimer = new PausableTimer();
        barA = new TextBox();
        barB = new TextBox();
        barC = new TextBox();
        midlet = GameMidlet.instance;
        dialog = null;
        gameOverDialog = new MenuList();
        currentPlayer = null;
        matchClock = new PausableTimer();
        autoShotTimer = new PausableTimer();
        balls = new ShotAnimation[2];
        // Holds one mark per shot of a 25-ball turn, five rows of five: 0 is empty, 1 is a make
        // and 2 is a miss, as written by onShot and read by paint.
        shotGrid = new int[5][5];
        poseDrawn = false;
        players = new SaveData[8];
        roster = new Vector();
        ranking = new Vector();
        tieBreakPlayers = new Vector();
        tieBreakRanking = new Vector();
        for(int i = 0; i < 2; i++)
            balls[i] = new ShotAnimation();

        for(int i = 0; i < 8; i++)
            players[i] = new SaveData();

    }

    /**
     * Takes players from itemrecord in order, stopping at the first that cannot be copied or has
     * no text. Only the first humanCount are human. humanPlaying is true only with exactly
     * one human player; then everyone plays at once, otherwise turn by turn.
     */
    public final void setupPlayers(ItemRecord itemrecord[], int humanCount)
    {
        // The match starts at round 0 with the clock reset. The roster and ranking are rebuilt
        // below from the records passed in.
        round = 0;
        paused = false;
        roster.removeAllElements();
        ranking.removeAllElements();
        humanPlaying = humanCount == 1;
        tieBreak = false;
        matchClock.restart(60000L);
        // Reads itemrecord[j] for each slot until a stop, so the array must have an entry for
        // every slot reached, up to eight.
        for(int j = 0; j < 8; j++)
        {
            // human is cleared before clearAll and set again only for the first humanCount slots
            // that are filled.
            players[j].human = false;
            players[j].clearAll();
            // An early return here also skips setState(0). roster and ranking then hold only the
            // players filled before the stop.
            if(!players[j].header.copyFrom(itemrecord[j]))
                return;
            if(players[j].header.text == null)
                return;
            if(j < humanCount)
                players[j].human = true;
            roster.addElement(players[j]);
            // With equal stats, isBefore puts a human ahead of a player who is not human and puts
            // other ties after the entries already present, so seats keep their order within each
            // group.
            insertSorted(ranking, players[j]);
        }

        setState(0);
    }

    /**
     * Stores the new state and runs its entry work. dialog is dropped on every change. 0 opens a
     * round or a tie-break, 1 shows the ready prompt, 2 starts timed shooting, 3 hands over to the
     * next shooter or falls through to 4, 4 ranks and may start a tie-break, and 5 saves results.
     */
    public final void setState(int newState)
    {
        state = newState;
        dialog = null;
        switch(newState)
        {
        case 0:
            setGameFlags(3, 0);
            shotLevel = 0;
            initBalls();
            clearShotGrid();
            currentIndex = 0;
            // The panel is two thirds of the screen width plus 10, and tall enough to stop above
            // the 30-pixel bottom bar. On a 176-pixel-wide screen that is 117 + 10 = 127.
            resetBar(GameMidlet.screenWidth() * 2 / 3 + 10, GameMidlet.screenHeight() - 30, 0, false);
            String title = roundTitle(true);
            if(title == null)
                return;
            titleText = title;
            // With one human, everyone shoots at once. The intro names every roster player, and
            // the shooter shown is roster[currentIndex], which is 0 here.
            if(humanPlaying)
            {
                SaveData first = (SaveData)roster.elementAt(currentIndex);
                currentPlayer = first;
                resetShooter(first.header.key);
                for(int k = 0; k < roster.size(); k++)
                    addLine(((SaveData)roster.elementAt(k)).header.text);

            } else
            {
                Vector source;
                if(tieBreak)
                    source = tieBreakPlayers;
                else
                    source = roster;
                // currentIndex indexes whichever list is active, tieBreakPlayers or roster, so it
                // must stay below that list's size.
                currentPlayer = (SaveData)source.elementAt(currentIndex);
                // playerNumber is the 1-based slot in players[], so the title keeps a player's
                // original seat number after others are eliminated. It stays 0 if no slot matches.
                int playerNumber = 0;
                for(int j = 0; j < 8; j++)
                    if(currentPlayer == players[j])
                        playerNumber = j + 1;

                titleText = "玩家 " + playerNumber;
                resetShooter(currentPlayer.header.key);
                addText(currentPlayer.header.text);
                addText("\n");
                addText("开始游戏！");
                clearShotGrid();
                for(int k = 0; k < 2; k++)
                    balls[k].state = 0;

                // A turn has 25 balls in five racks of five. ballCounter is the position within
                // the current grid row.
                ballsLeft = 25;
                ballCounter = 0;
                for(int k = 0; k < 2; k++)
                    balls[k].state = 0;

            }
            layoutBox();
            // initDefaults and the clock reset run only when a round starts normally. When a
            // tie-break loops back through state 0, the round's stats are kept, because the
            // tie-break is ranked on them.
            if(!tieBreak)
            {
                for(int k = 0; k < roster.size(); k++)
                {
                    SaveData player = (SaveData)roster.elementAt(k);
                    player.initDefaults();
                }

                matchClock.restart(60000L);
            }
            if(!humanPlaying)
            {
                for(int k = 0; k < roster.size(); k++)
                {
                    SaveData player = (SaveData)roster.elementAt(k);
                    if(!player.human)
                    {
                        for(int shot = 0; shot < 25; shot++)
                            autoShoot(k);

                        // When humans take turns, players that are not human have all 25 shots
                        // simulated at round start. Their time is randomised: with r = abs(random)
                        // % 15, usedTime = 60000 * r / 100 ms, and the stamp is (60000 - usedTime)
                        // / 1000 seconds. For example r = 10 gives 6000 ms and 54 seconds.
                        int usedTime = 60000 * (GameMidlet.abs(GameMidlet.random()) % 15) / 100;
                        Long seconds = new Long((60000 - usedTime) / 1000);
                        // Removing and reinserting at round replaces that round's entry. Every
                        // per-round Vector (shots, scores, hits, bonusHits, bestStreaks, times) is
                        // updated this way.
                        player.times.removeElementAt(round);
                        player.times.insertElementAt(seconds, round);
                    }
                }

            }
            break;

        // Refills the rack and plays sound 4. paint draws the ready box while in this state. A
        // fire or 5 press in onKeyPressed then moves to state 2.
        case 1:
            setGameFlags(2, 0);
            ballsLeft = 25;
            ballCounter = 0;
            for(int j = 0; j < 2; j++)
                balls[j].state = 0;

            SoundManager.play((byte)4);
            if(tieBreak)
                currentPlayer = (SaveData)tieBreakPlayers.elementAt(currentIndex);
            else
                currentPlayer = (SaveData)roster.elementAt(currentIndex);
            break;

        case 2:
            setGameFlags(2, 0);
            // Tie-breaks are untimed; the clock starts only in a normal turn. With a single human,
            // autoShotTimer also starts pacing the simulated shots.
            if(!tieBreak)
            {
                matchClock.start(60000L);
                if(humanPlaying)
                    autoShotTimer.start(2307L);
            }
            break;

        // Ends the current shooter's turn. In a tie-break the order is simply the next index in
        // tieBreakPlayers, and -1 past the end. The notice records that the previous tied player
        // stopped at the 99 cap.
        case 3:
            setGameFlags(3, 0);
            int next;
            String notice = "";
            if(tieBreak)
            {
                next = currentIndex + 1;
                if(next >= tieBreakPlayers.size())
                    next = -1;
                SaveData previous = (SaveData)tieBreakPlayers.elementAt(currentIndex);
                if(previous.streak >= 99)
                    notice = "Previous player hit tie-breaker shot max of 99。";
            } else
            {
                // Normal turns skip players that are not human, since their shots were simulated
                // in state 0.
                next = nextActivePlayer();
            }
            // When a next shooter exists, the grid, rack, clock and shooter pose are reset and an
            // intro panel is built. Otherwise everyone has shot and ranking runs at once through
            // setState(4).
            if(next >= 0)
            {
                shotLevel = 0;
                clearShotGrid();
                // Each new turn gets its own full 60-second clock, and recordShot measures that
                // shooter's time against it.
                matchClock.restart(60000L);
                currentIndex = (short)next;
                SaveData rosterPlayer = null;
                SaveData tiedPlayer = null;
                if(!tieBreak)
                {
                    rosterPlayer = (SaveData)roster.elementAt(currentIndex);
                    resetShooter(rosterPlayer.header.key);
                } else
                {
                    tiedPlayer = (SaveData)tieBreakPlayers.elementAt(currentIndex);
                    resetShooter(tiedPlayer.header.key);
                }
                resetBar(GameMidlet.screenWidth() * 2 / 3 + 10, GameMidlet.screenHeight() - 30, 0, false);
                SaveData nextPlayer;
                if(tieBreak)
                    nextPlayer = (SaveData)tieBreakPlayers.elementAt(next);
                else
                    nextPlayer = (SaveData)roster.elementAt(next);
                currentPlayer = nextPlayer;
                int playerNumber = 0;
                for(int j = 0; j < 8; j++)
                    if(nextPlayer == players[j])
                        playerNumber = j + 1;

                titleText = "玩家 " + playerNumber;
                addText(notice);
                if(tieBreak)
                    addText(tiedPlayer.header.text);
                else
                    addText(rosterPlayer.header.text);
                addText("\n");
                addText("开始游戏！");
                clearShotGrid();
                for(int j = 0; j < 2; j++)
                    balls[j].state = 0;

                ballsLeft = 25;
                ballCounter = 0;
                for(int j = 0; j < 2; j++)
                    balls[j].state = 0;

                layoutBox();
            } else
            {
                setState(4);
            }
            break;

        // Computes standings. Outside a tie-break, each roster player's time stamp for the round
        // is settled first, then ranking is rebuilt. In a tie-break, the streak list is rebuilt
        // and the tied group is resolved against its qualifying places.
        case 4:
            setGameFlags(3, 0);
            if(tieBreak)
            {
                // The same drain and reinsert rebuilds the streak list by streak.
                Vector sorted = new Vector();
                int count = tieBreakRanking.size();
                for(int j = 0; j < count; j++)
                {
                    SaveData player = (SaveData)tieBreakRanking.elementAt(0);
                    tieBreakRanking.removeElementAt(0);
                    sorted.addElement(player);
                }

                for(int j = 0; j < count; j++)
                {
                    SaveData player = (SaveData)sorted.elementAt(0);
                    sorted.removeElementAt(0);
                    insertByScore(tieBreakRanking, player);
                }

            } else
            {
                for(int j = 0; j < roster.size(); j++)
                {
                    SaveData player = (SaveData)roster.elementAt(j);
                    Long stamp = (Long)player.times.elementAt(round);
                    // A stamp still at 0 is treated as the full 60 seconds before ranking, so it
                    // cannot beat a player who used real time.
                    if(stamp.longValue() == 0L)
                    {
                        Long fullTime = new Long(60L);
                        player.times.removeElementAt(round);
                        player.times.insertElementAt(fullTime, round);
                    }
                    if(!player.human)
                    {
                        // Players that are not human get a synthetic time: 60 minus half the
                        // round score, plus random % 3, capped at 60. A score of 20 with a
                        // remainder of 1 gives 60 - 10 + 1 = 51 seconds.
                        long seconds = (60 - ((Short)player.scores.elementAt(round)).shortValue() / 2) + GameMidlet.random() % 3;
                        if(seconds > 60L)
                            seconds = 60L;
                        player.times.removeElementAt(round);
                        player.times.insertElementAt(new Long(seconds), round);
                    }
                }

                // Stats changed while players sat in ranking, so the Vector is emptied into a
                // temporary list and each player is reinserted with insertSorted. This is an
                // insertion sort that leaves ranking best-first under compareRanking.
                Vector sorted = new Vector();
                int count = ranking.size();
                for(int j = 0; j < count; j++)
                {
                    SaveData player = (SaveData)ranking.elementAt(0);
                    ranking.removeElementAt(0);
                    sorted.addElement(player);
                }

                for(int j = 0; j < count; j++)
                {
                    SaveData player = (SaveData)sorted.elementAt(0);
                    sorted.removeElementAt(0);
                    insertSorted(ranking, player);
                }

            }
            // cutoff is read again on every pass as the entry at tieBreakCount - 1, the last
            // qualifying place in streak order. A lower streak leaves the tie-break and goes back
            // into ranking. A higher streak takes the next qualifying place at tieBreakInsert,
            // which moves down one as tieBreakCount shrinks. j-- re-checks the index after a
            // removal. For 2 places and streaks 5, 3, 3: the 5 qualifies, and the two 3s stay tied
            // for 1 place.
            if(tieBreak)
            {
                for(int j = 0; j < tieBreakRanking.size(); j++)
                {
                    SaveData player = (SaveData)tieBreakRanking.elementAt(j);
                    SaveData cutoff = (SaveData)tieBreakRanking.elementAt(tieBreakCount - 1);
                    if(player.streak < cutoff.streak)
                    {
                        SaveData loser = (SaveData)tieBreakRanking.elementAt(j);
                        tieBreakRanking.removeElementAt(j);
                        tieBreakPlayers.removeElement(loser);
                        ranking.removeElement(loser);
                        ranking.insertElementAt(loser, tieBreakInsert + tieBreakPlayers.size() - 1);
                        j--;
                    }
                    if(player.streak > cutoff.streak)
                    {
                        SaveData winner = (SaveData)tieBreakRanking.elementAt(j);
                        tieBreakRanking.removeElementAt(j);
                        tieBreakPlayers.removeElement(winner);
                        ranking.removeElement(winner);
                        ranking.insertElementAt(winner, tieBreakInsert);
                        tieBreakInsert++;
                        tieBreakCount--;
                        j--;
                    }
                }

                resetBar(GameMidlet.screenWidth() * 2 / 3 + 10, GameMidlet.screenHeight() - 30, 0, false);
                String heading = roundTitle(true);
                if(heading == null)
                    return;
                titleText = heading;
                if(currentPlayer.streak >= 99)
                    addText("Previous player hit tie-breaker shot max of 99。");
                // When more players are tied than places remain, their streaks are cleared and
                // onTick state 4 loops back to setState(0) for another tie-break round.
                if(tieBreakPlayers.size() > tieBreakCount)
                {
                    addText("下列球员仍然无法使用。\n");
                    for(int j = 0; j < tieBreakPlayers.size(); j++)
                    {
                        SaveData player = (SaveData)tieBreakPlayers.elementAt(j);
                        player.streak = 0;
                        addLine(player.header.text);
                    }

                    addText("打破僵局者请继续...");
                } else
                {
                    // Every remaining tied player qualifies. Inserting each one at tieBreakInsert
                    // from last to first leaves them in their tieBreakPlayers order.
                    for(int j = tieBreakPlayers.size() - 1; j >= 0; j--)
                    {
                        SaveData player = (SaveData)tieBreakPlayers.elementAt(j);
                        player.streak = 0;
                        ranking.removeElement(player);
                        ranking.insertElementAt(player, tieBreakInsert);
                    }

                    addText("\n恭喜你将提前进入\n下一回合:\n");
                    for(int j = 0; j < tieBreakPlayers.size(); j++)
                    {
                        SaveData player = (SaveData)tieBreakPlayers.elementAt(j);
                        addLine(player.header.text);
                    }

                }
                layoutBox();
                return;
            }
            // Tie-breaks can only occur in rounds 0 and 1 when humans take turns. lastQualifier is
            // the last place that advances: for 8 players it is 8 / 2 - 1 = 3, the fourth place.
            if(!humanPlaying && round < 2)
            {
                tieBreakPlayers.removeAllElements();
                tieBreakRanking.removeAllElements();
                int lastQualifier = ranking.size() / 2 - 1;
                SaveData boundary = (SaveData)ranking.elementAt(lastQualifier);
                // A tie-break needs a human boundary player, and only human players tied with
                // it join. Other players keep their ranked place.
                if(boundary.human)
                {
                    // Collects the human players directly below the boundary who tie with it. The
                    // scan stops at the first player who is not tied or not human.
                    for(int j = lastQualifier + 1; j < ranking.size(); j++)
                    {
                        SaveData below = (SaveData)ranking.elementAt(j);
                        if(below.human && compareRanking(boundary, below) == 0)
                        {
                            tieBreakPlayers.addElement(below);
                            insertByScore(tieBreakRanking, below);
                        } else
                        {
                            break;
                        }
                    }

                    if(tieBreakPlayers.size() > 0)
                    {
                        tieBreakPlayers.insertElementAt(boundary, 0);
                        insertByScore(tieBreakRanking, boundary);
                        tieBreakCount = 1;
                        tieBreakInsert = (byte)lastQualifier;
                        // Scans upward the same way. Each tied player above the boundary adds one
                        // contested qualifying place, and tieBreakInsert moves to the top of the
                        // tied block. For example, if places 3 to 5 (indices 2 to 4) tie,
                        // tieBreakInsert is 2 and tieBreakCount is 2, so three players compete for
                        // two places.
                        for(int j = lastQualifier - 1; j >= 0; j--)
                        {
                            SaveData above = (SaveData)ranking.elementAt(j);
                            if(above.human && compareRanking(boundary, above) == 0)
                            {
                                tieBreakPlayers.insertElementAt(above, 0);
                                insertByScore(tieBreakRanking, above);
                                tieBreakCount++;
                                tieBreakInsert--;
                            } else
                            {
                                break;
                            }
                        }

                        tieBreak = true;
                        resetBar(GameMidlet.screenWidth() * 2 / 3 + 10, GameMidlet.screenHeight() - 30, 0, false);
                        titleText = roundTitle(true);
                        addText("下列球员投过。\n");
                        for(int j = 0; j < tieBreakPlayers.size(); j++)
                        {
                            SaveData player = (SaveData)tieBreakPlayers.elementAt(j);
                            // During a tie-break streak counts consecutive makes, so every tied
                            // player starts from zero.
                            player.streak = 0;
                            addLine(player.header.text);
                        }

                        addText("仅 ");
                        addText(String.valueOf(tieBreakCount));
                        addText(" 能晋级.每名运动员\n将轮流做尽可能多的\n连续的篮.连续得分\n的多少将确定谁晋级。 ");
                        layoutBox();
                        matchClock.restart(60000L);
                    }
                }
            }
            // Without a tie-break, the standings table slides in (stage 2). onTick state 4 applies
            // the cut once the player has closed the table.
            if(!tieBreak)
            {
                scrollRow = 0;
                playerRow = 0;
                showRound(false);
            }
            break;

        // Results are saved for every human slot in players[], including players already cut from
        // the roster.
        case 5:
            setGameFlags(3, 0);
            int count = players.length;
            for(int j = 0; j < count; j++)
            {
                SaveData player = players[j];
                if(player.human)
                    midlet.saveResult(player);
            }

            break;
        }
    }

    /**
     * Clears the shared key-mode flags on GameMidlet and then raises the flag for keyMode, plus
     * keyAltMode when altMode is 1. keyModeSet is raised on every call.
     */
    public final void setGameFlags(int keyMode, int altMode)
    {
        GameMidlet.keyAltMode = false;
        GameMidlet.keyMode1 = false;
        GameMidlet.keyMode2 = false;
        GameMidlet.keyMode3 = false;
        GameMidlet.keyModeSet = true;
        if(keyMode == 1)
            GameMidlet.keyMode1 = true;
        if(keyMode == 2)
            GameMidlet.keyMode2 = true;
        if(keyMode == 3)
            GameMidlet.keyMode3 = true;
        if(keyMode == 4)
            GameMidlet.keyMode4 = true;
        if(altMode == 1)
            GameMidlet.keyAltMode = true;
    }

    /**
     * Runs each frame. Nothing advances while paused. While the panel is on screen or moving
     * (stage not 0), only its slide is animated, so every state waits here until the panel has
     * been dismissed and has slid away.
     */
    public final void onTick()
    {
        if(paused)
            return;
        if(stage != 0)
        {
            animateBox();
            return;
        }
        switch(state)
        {
        // The intro panels of states 0 and 3 have closed, so the ready prompt follows.
        case 0:
        case 3:
            setState(1);
            return;

        case 2:
            // The turn ends on time-out only after every ball in flight has landed. The shooter is
            // then stamped with the full 60 seconds.
            if(matchClock.isExpired() && !anyBallActive())
            {
                SaveData player = (SaveData)roster.elementAt(currentIndex);
                player.times.removeElementAt(round);
                player.times.insertElementAt(new Long(60L), round);
                if(state == 2)
                    setState(3);
                return;
            }
            // Phase 4 is the rising half of the jump. After shotClock's 500 ms it turns into the
            // falling phase 5, and a held ball follows the shooter through both phases.
            switch(phase)
            {
            case 4:
                if(shotClock.isExpired())
                    setPhase(5);
                break;
            }
            if(activeBall != null && (phase == 4 || phase == 5))
                positionBall();
            for(int k = 0; k < 2; k++)
                balls[k].update();

            // With a single human player, every other player takes one simulated shot each time
            // autoShotTimer expires, alongside the human. At 2307 ms apart the 25th shot lands at
            // 57675 ms, inside the 60-second clock.
            if(humanPlaying && autoShotTimer.isExpired())
            {
                for(int k = 0; k < roster.size(); k++)
                {
                    SaveData player = (SaveData)roster.elementAt(k);
                    if(player.human)
                        continue;
                    // Only players with fewer than 25 shots this round are simulated, so no player
                    // gets more than a full rack.
                    Byte shots = (Byte)player.shots.elementAt(round);
                    if(shots.byteValue() < 25)
                        autoShoot(k);
                }

                autoShotTimer.start(2307L);
                return;
            }
            break;

        case 4:
            // After a tie-break panel closes: if more players are still tied than places remain,
            // another tie-break starts through state 0. Otherwise the tie-break ends and the
            // normal standings are shown. state stays 4, so the cut runs after that table closes.
            if(tieBreak)
            {
                if(tieBreakPlayers.size() > tieBreakCount)
                {
                    setState(0);
                    return;
                }
                tieBreak = false;
                scrollRow = 0;
                playerRow = 0;
                showRound(false);
                return;
            }
            boolean finished = false;
            SaveData champion = null;
            if(round < 2)
            {
                // Rounds 0 and 1 keep the top half of ranking and remove the rest from both lists.
                // For 8 players, half is 4 and indices 4 to 7 go, so the final has 2.
                int half = ranking.size() / 2;
                while(ranking.size() > half) 
                {
                    SaveData eliminated = (SaveData)ranking.elementAt(half);
                    ranking.removeElementAt(half);
                    roster.removeElement(eliminated);
                }
                // If no human player survives the cut, the match ends as a loss without playing
                // the remaining rounds.
                boolean humanLeft = false;
                for(int k = 0; k < roster.size(); k++)
                {
                    SaveData player = (SaveData)roster.elementAt(k);
                    if(!player.human)
                        continue;
                    humanLeft = true;
                    break;
                }

                if(humanLeft)
                {
                    round++;
                    setState(0);
                } else
                {
                    finished = true;
                }
            } else
            {
                // From round 2 on, the first two roster players decide the match on this round's
                // score. An equal score adds another round, which roundLabel names as overtime.
                SaveData first = (SaveData)roster.elementAt(0);
                SaveData second = (SaveData)roster.elementAt(1);
                Short firstScore = (Short)first.scores.elementAt(round);
                Short secondScore = (Short)second.scores.elementAt(round);
                if(firstScore.shortValue() == secondScore.shortValue())
                {
                    round++;
                    setState(0);
                } else
                {
                    finished = true;
                    Short firstFinal = (Short)first.scores.elementAt(round);
                    Short secondFinal = (Short)second.scores.elementAt(round);
                    if(firstFinal.shortValue() > secondFinal.shortValue())
                        champion = first;
                    else
                        champion = second;
                }
            }
            // champion is null when no human survived a cut. Only a human champion gets the win
            // panel; every other ending shows the loss panel, in one of two wordings depending on
            // humanPlaying.
            if(finished)
            {
                resetBar(GameMidlet.screenWidth() * 2 / 3 + 10, GameMidlet.screenHeight() - 30, 0, false);
                if(champion != null && champion.human)
                {
                    titleText = "你赢了！";
                    titleColor = 16896;
                    backColor = 16896;
                    addText("恭喜");
                    addText(champion.header.text);
                    addText("！\n你是最佳三分投手！");
                    SoundManager.play((byte)6);
                } else
                {
                    titleText = "你输了！";
                    titleColor = 5373952;
                    backColor = 5373952;
                    if(humanPlaying)
                        addText("抱歉！\n你被淘汰了！\n请重新尝试。");
                    else
                        addText("抱歉！\n在所有的比赛中你被\n淘汰了！\n请重新尝试。");
                    SoundManager.play((byte)1);
                }
                layoutBox();
                setState(5);
            }
            return;

        case 5:
            // The game-over menu is attached on the first tick after state 5 is entered, once the
            // result panel is gone.
            if(dialog == null)
                dialog = gameOverDialog;
            break;

        default:
            break;
        }
    }

    /**
     * Builds the standings table in panel mode 1. With shown true the panel is placed at once;
     * with false it slides in. The table starts at the scroll position saved when a detail view
     * was opened, and the cursor starts on the first human row.
     */
    private final void showRound(boolean shown)
    {
        resetBar(GameMidlet.screenWidth() * 2 / 3 + 10, GameMidlet.screenHeight() - 30, 1, shown);
        String title = roundTitle(true);
        if(title == null)
            return;
        titleText = title;
        // The cursor starts on the first human player's row, or -1 if there is none.
        playerRow = -1;
        for(int i = 0; i < ranking.size(); i++)
        {
            SaveData player = (SaveData)ranking.elementAt(i);
            Short score = (Short)player.scores.elementAt(round);
            addRoundRow((byte)(i + 1), player.header.text, score.shortValue());
            if(playerRow == -1 && player.human)
                playerRow = (byte)i;
        }

        tieRound = false;
        // tieRound holds in the final or overtime when the two leaders tie. paintBox then gives
        // the lower rows the win colour as well.
        if(round > 1)
        {
            SaveData first = (SaveData)roster.elementAt(0);
            SaveData second = (SaveData)roster.elementAt(1);
            Short firstScore = (Short)first.scores.elementAt(round);
            Short secondScore = (Short)second.scores.elementAt(round);
            if(firstScore.shortValue() == secondScore.shortValue())
                tieRound = true;
        }
        layoutBox();
        scrollTo(scrollRow);
        cursorRow = playerRow;
        showLeft = false;
        showRight = false;
    }

    public final void onShot(boolean made, boolean bonus)
    {
        // In a tie-break only consecutive makes count. A make raises streak and reorders the
        // streak list; reaching 99 or missing ends the turn.
        if(tieBreak)
        {
            SaveData player = (SaveData)tieBreakPlayers.elementAt(currentIndex);
            if(made)
            {
                player.streak++;
                tieBreakRanking.removeElement(player);
                insertByScore(tieBreakRanking, player);
                if(player.streak >= 99)
                    setState(3);
            } else
            {
                setState(3);
            }
            return;
        }
        // Normal turns fill the grid row by row. After five marks the next row begins, and the
        // last row is never left. For example, the seventh shot lands in row 1, column 1.
        shotGrid[shotLevel][ballCounter] = made ? 1 : 2;
        ballCounter++;
        if(ballCounter >= 5 && shotLevel < 4)
        {
            shotLevel++;
            ballCounter = 0;
        }
        // currentIndex indexes roster here, since tie-break turns returned above.
        recordShot(currentIndex, made, bonus);
        // The turn ends only when the rack is empty, no ball is held and none is in flight.
        // Pausing the clock keeps the time that recordShot stamped.
        if(ballsLeft < 1 && activeBall == null && !anyBallActive())
        {
            matchClock.pause();
            setState(3);
        }
    }

    /**
     * Simulates one shot for roster[index]. It does nothing in a tie-break. The base make rate per
     * thousand rises with the round: 500, 600, 830, then 900 for overtime.
     */
    private final void autoShoot(int index)
    {
        if(tieBreak)
            return;
        int base;
        switch(round)
        {
        case 0:
            base = 500;
            break;

        case 1:
            base = 600;
            break;

        case 2:
            base = 830;
            break;

        default:
            base = 900;
            break;
        }
        SaveData player = (SaveData)roster.elementAt(index);
        // Hit chance per thousand is the round's base plus (skill - 500) / 10, capped at 980,
        // with no lower bound. Base 500 and skill 800 give 500 + 30 = 530, a 53% make rate.
        int chance = base + (player.header.skill - 500) * 2 * 50 / 1000;
        if(chance > 980)
            chance = 980;
        Byte shots = (Byte)player.shots.elementAt(round);
        // A make happens when a draw from 0 to 999 falls below chance. The shot is a bonus shot
        // when it is the fifth of a rack: before the fifth shot the shot count is 4, and 4 % 5 + 1
        // = 5.
        recordShot(index, GameMidlet.abs(GameMidlet.random()) % 1000 < chance, shots.byteValue() % 5 + 1 == 5);
    }

    /**
     * Updates every stat for this round of roster[index]. A make scores 2 for a bonus shot and 1
     * otherwise, adds the same amount to the cumulative points, and re-sorts the player within
     * ranking.
     */
    private final void recordShot(int index, boolean made, boolean bonus)
    {
        SaveData player = (SaveData)roster.elementAt(index);
        Byte shots = (Byte)player.shots.elementAt(round);
        Byte newShots = new Byte((byte)(shots.byteValue() + 1));
        player.shots.removeElementAt(round);
        player.shots.insertElementAt(newShots, round);
        if(made)
        {
            Short score = (Short)player.scores.elementAt(round);
            Short newScore = new Short((short)(score.shortValue() + (bonus ? 2 : 1)));
            player.scores.removeElementAt(round);
            player.scores.insertElementAt(newScore, round);
            player.points += bonus ? 2 : 1;
            Byte hits = (Byte)player.hits.elementAt(round);
            Byte newHits = new Byte((byte)(hits.byteValue() + 1));
            player.hits.removeElementAt(round);
            player.hits.insertElementAt(newHits, round);
            Byte bonusHits = (Byte)player.bonusHits.elementAt(round);
            Byte newBonusHits = new Byte((byte)(bonusHits.byteValue() + (bonus ? 1 : 0)));
            player.bonusHits.removeElementAt(round);
            player.bonusHits.insertElementAt(newBonusHits, round);
            ranking.removeElement(player);
            insertSorted(ranking, player);
            player.streak++;
            // bestStreaks keeps the longest run of consecutive makes in this round.
            Byte streak = (Byte)player.bestStreaks.elementAt(round);
            if(streak.byteValue() < player.streak)
            {
                player.bestStreaks.removeElementAt(round);
                player.bestStreaks.insertElementAt(new Byte((byte)player.streak), round);
            }
            // matchStreak and longestStreak are kept only outside tie-breaks; longestStreak holds
            // the highest matchStreak reached. A miss resets both streak and matchStreak.
            if(!tieBreak)
            {
                player.matchStreak++;
                if(player.longestStreak < player.matchStreak)
                    player.longestStreak = player.matchStreak;
            }
        } else
        {
            player.streak = 0;
            player.matchStreak = 0;
        }
        if(matchClock.isExpired())
        {
            player.times.removeElementAt(round);
            player.times.insertElementAt(new Long(60L), round);
            return;
        }
        // The stamp is the whole seconds used so far, 60 minus the remaining whole seconds. With
        // 42500 ms left, 60 - 42 = 18.
        player.times.removeElementAt(round);
        player.times.insertElementAt(new Long(60L - matchClock.getRemaining() / 1000L), round);
    }

    /**
     * Opens the detail view for the ranking row at playerRow and round shownRound. The side arrows
     * show only when an earlier or a later round exists. The background uses the win colour for
     * rows in the advancing half: with 4 players, rows 0 and 1.
     */
    private final void showPlayerInfo()
    {
        resetBar(GameMidlet.screenWidth() * 2 / 3 + 10, GameMidlet.screenHeight() - 30, 0, true);
        SaveData player = (SaveData)ranking.elementAt(playerRow);
        titleText = player.header.text;
        if(shownRound > 0)
            showLeft = true;
        else
            showLeft = false;
        if(shownRound < round)
            showRight = true;
        else
            showRight = false;
        backColor = playerRow < ranking.size() / 2 ? 16896 : 5373952;
        addLine(roundLabel(shownRound, false));
        Short score = (Short)player.scores.elementAt(shownRound);
        addLine("- 得分: " + score.shortValue());
        Byte hits = (Byte)player.hits.elementAt(shownRound);
        addLine("- 进球得分: " + hits.byteValue());
        Byte bonusHits = (Byte)player.bonusHits.elementAt(shownRound);
        addLine("- 花色球: " + bonusHits.byteValue());
        Byte streak = (Byte)player.bestStreaks.elementAt(shownRound);
        addLine("- 连续得分: " + streak.byteValue());
        Long time = (Long)player.times.elementAt(shownRound);
        addLine("- 时间: " + time.longValue());
        layoutBox();
    }

    /**
     * Returns true when it handles the key. While the panel is fully shown (stage 1), keys act on
     * the panel: fire or 5 closes it by sliding it out. In the standings, LEFT and RIGHT move
     * between the table (mode 1) and the per-round detail view.
     */
    public final boolean onKeyPressed(int key)
    {
        if(stage == 1)
        {
            switch(key)
            {
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                // In the standings, fire closes the table only from table mode. From the detail
                // view it returns to the table instead.
                if(state == 4 && !tieBreak)
                {
                    if(mode == 1)
                    {
                        if(stage != 0)
                            stage = 3;
                    } else
                    {
                        showRound(true);
                    }
                } else
                if(stage != 0)
                    stage = 3;
                return true;

            case Canvas.UP:
                scrollUp();
                return true;

            case Canvas.LEFT:
                if(state == 4 && mode != 1)
                {
                    if(shownRound > 0)
                    {
                        shownRound--;
                        showPlayerInfo();
                    } else
                    {
                        showRound(true);
                    }
                    return true;
                }
                break;

            case Canvas.RIGHT:
                if(state == 4)
                {
                    if(mode == 1)
                    {
                        // Opening a detail view from the table remembers the cursor row and the
                        // scroll offset, so showRound can restore both when the player goes back.
                        shownRound = (short)round;
                        playerRow = cursorRow;
                        scrollRow = (short)barA.scrollOffset;
                        showPlayerInfo();
                    } else
                    if(shownRound < round)
                    {
                        shownRound++;
                        showPlayerInfo();
                    }
                    return true;
                }
                break;

            case Canvas.DOWN:
                scrollDown();
                return true;
            }
            return false;
        }
        if(state == 5 && dialog != null && key == -7)
            return true;
        switch(state)
        {
        // The fire press that leaves the ready prompt is passed on to onKeyDown, so the same press
        // also picks up the first ball.
        case 1:
            if(key != Canvas.KEY_NUM5 && key != -5)
                break;
            setState(2);
            onKeyDown(key);
            return true;

        case 5:
            break;

        default:
            return false;
        }
        if(dialog != null)
            switch(key)
            {
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                // Menu id 0 replays with the same players, and id 1 leaves for screen 2.
                if(dialog == gameOverDialog)
                {
                    setGameFlags(1, 0);
                    switch(dialog.getSelectedId())
                    {
                    case 0:
                        resetMatch();
                        break;

                    case 1:
                        midlet.setScreen(2);
                        break;
                    }
                }
                return true;

            case Canvas.UP:
                dialog.moveUp();
                return true;

            case Canvas.DOWN:
                dialog.moveDown();
                return true;
            }
        return false;
    }

    /**
     * Puts all eight slots back into the roster and ranking with cleared stats, then restarts at
     * round 0. The human flags and humanPlaying are left as they were.
     */
    private final void resetMatch()
    {
        round = 0;
        paused = false;
        roster.removeAllElements();
        ranking.removeAllElements();
        for(int i = 0; i < 8; i++)
        {
            players[i].clearAll();
            roster.addElement(players[i]);
            insertSorted(ranking, players[i]);
        }

        setState(0);
    }

    /**
     * shotHeld makes a held key act only once until onKeyUp clears it. A press in phase 0 takes a
     * ball, and a press in phase 2 starts the jump. Fire keys are reported as handled in every
     * state.
     */
    public final boolean onKeyDown(int key)
    {
        switch(key)
        {
        default:
            return false;

        case -5:
        case Canvas.KEY_NUM5:
            if(state == 2 && !shotHeld)
            {
                shotHeld = true;
                switch(phase)
                {
                default:
                    break;

                case 0:
                    setPhase(1);
                    break;

                case 2:
                    setPhase(3);
                    break;
                }
            }
            return true;
        }
    }

    /**
     * Releasing the key while the shooter is rising or falling with a ball in hand throws it. A
     * release in any other phase only clears shotHeld.
     */
    public final boolean onKeyUp(int key)
    {
        switch(key)
        {
        default:
            return false;

        case -5:
        case Canvas.KEY_NUM5:
            if(state == 2)
            {
                shotHeld = false;
                switch(phase)
                {
                case 4:
                case 5:
                    if(activeBall != null)
                        releaseBall();
                    break;

                default:
                    break;
                }
            }
            return true;
        }
    }

    /**
     * Draws back to front: the backdrop and the strip above it, the rack icons and pointer line,
     * the balls, the ready box, the shooter, the bottom HUD with the shot grid, score and clock,
     * then the panel and the game-over menu.
     */
    public final void paint(Graphics g)
    {
        g.setClip(0, 0, GameMidlet.screenWidth(), GameMidlet.screenHeight());
        if(panelTop - backdrop.getHeight() > 0)
        {
            g.setColor(0);
            g.fillRect(0, 0, GameMidlet.screenWidth(), panelTop - backdrop.getHeight());
        }
        backdrop.drawAligned(g, GameMidlet.screenWidth() / 2, panelTop - backdrop.getHeight(), 17);
        midlet.sheets[3].draw(g, GameConfig.negativeIds[2], 0, panelTop - backdrop.getHeight(), true);
        int iconX = pointerInnerX;
        // Shows the current rack of up to five balls. On the last grid row (shotLevel 4), only the
        // balls left are shown. With ballsLeft 23 and j = 2, ballNumber is 4, so frame 40 marks
        // that rack's bonus ball.
        for(int j = 0; j < 5 && (shotLevel != 4 || j < ballsLeft); j++)
        {
            int frame = 31;
            int ballNumber = 25 - ballsLeft + j;
            if(ballNumber % 5 == 4)
                frame = 40;
            midlet.sheets[0].draw(g, (short)frame, iconX, pointerInnerY, false);
            // Icons overlap by half. The step is the width minus half the width, so a 9-pixel icon
            // steps 5 pixels.
            iconX += midlet.sheets[0].getFrameWidth((short)31) - (midlet.sheets[0].getFrameWidth((short)31) >> 1);
        }

        g.setColor(10856361);
        g.fillRect(pointerX, pointerY, 2, 6);
        g.drawLine(pointerX, pointerY, GameMidlet.screenWidth(), pointerY);
        g.setColor(2237734);
        g.drawLine(pointerX, pointerY + 1, pointerX, pointerY + 2);
        g.drawLine(pointerX, pointerY + 1, GameMidlet.screenWidth(), pointerY + 1);
        for(int k = 0; k < 2; k++)
            balls[k].render(g);

        if(state == 1)
        {
            int readyWidth = midlet.largeFont.stringWidth("READY!");
            drawPanel(g, (GameMidlet.screenWidth() - (readyWidth + 2)) / 2, 20, readyWidth + 4, midlet.largeFont.getLineHeight() + 4);
            midlet.largeFont.drawWrappedSpaced(g, "开始！", (GameMidlet.screenWidth() + 4 - readyWidth) / 2 - 1, 22, readyWidth, (short)3);
        }
        int pose = -1;
        // aimY is in fixed point with 8 fraction bits, so shifting right by 8 gives the pixel row.
        int aimRow = aimY >> 8;
        // hitFlash shows the release pose for exactly one frame, because paint clears the flag
        // itself.
        if(hitFlash)
        {
            pose = 5;
            hitFlash = false;
        } else
        {
            switch(phase)
            {
            case 0:
                pose = 0;
                break;

            case 1:
                poseDrawn = true;
                pose = 1;
                break;

            case 2:
                pose = 2;
                break;

            case 3:
                pose = 3;
                break;

            case 4:
                pose = 4;
                break;

            case 5:
                if(activeBall != null)
                    pose = 4;
                else
                    pose = 6;
                break;

            case 6:
                pose = 3;
                break;
            }
        }
        short frameId = GameMidlet.playerFrames[pictureSet][pose];
        midlet.sheets[0].draw(g, frameId, ballX, aimRow, true);
        g.setColor(4409932);
        g.fillRect(0, panelTop, GameMidlet.screenWidth(), 30);
        g.setColor(10856361);
        g.drawLine(clockWidth + 1 + midlet.sheets[0].getFrameWidth((short)45), panelTop, GameMidlet.screenWidth(), panelTop);
        g.setColor(2237734);
        g.drawLine(0, panelTop + 30 - 1, GameMidlet.screenWidth(), panelTop + 30 - 1);
        drawPanel(g, scoreLabelWidth, scoreTop, scoreWidth, 14);
        drawPanel(g, scoreRightX, scoreTop, 22, 14);
        int rowY = roundY;
        int slotX = roundStartX;
        for(int k = 0; k < 5; k++)
        {
            midlet.sheets[0].draw(g, (short)49, slotX, rowY, false);
            slotX += midlet.sheets[0].getFrameWidth((short)49) + 5;
        }

        int markX = roundStartX;
        // All 25 marks lie on one line. Each row of five is a group drawn from the left until its
        // first empty cell, with 3 extra pixels between groups.
        for(int row = 0; row < 5; row++)
        {
            for(int col = 0; col < 5; col++)
            {
                switch(shotGrid[row][col])
                {
                case 1:
                    midlet.sheets[0].draw(g, (short)48, markX, rowY, false);
                    break;

                case 2:
                    midlet.sheets[0].draw(g, (short)47, markX, rowY, false);
                    break;
                }
                if(shotGrid[row][col] == 0)
                    break;
                markX += midlet.sheets[0].getFrameWidth((short)47) + 2;
            }

            markX += 3;
        }

        if(currentPlayer != null)
        {
            String scoreText;
            // During a tie-break the score box shows the current streak, capped at 99 for display.
            if(tieBreak)
            {
                short streak = currentPlayer.streak;
                if(streak > 99)
                    streak = 99;
                scoreText = String.valueOf(streak);
            } else
            {
                Short score = (Short)currentPlayer.scores.elementAt(round);
                scoreText = String.valueOf(score.shortValue());
            }
            midlet.scoreFont.drawWrappedSpaced(g, scoreText, scoreRightX + 5, scoreTop + 1, 22, (short)3);
            midlet.smallFont.drawWrappedSpaced(g, currentPlayer.header.text, scoreLabelWidth + 2, scoreTop, scoreWidth, (short)1);
        }
        g.setColor(10856361);
        g.drawLine(0, bottomBarTop - 1 - 5, clockWidth + 1, bottomBarTop - 1 - 5);
        g.setColor(4409932);
        g.fillRect(0, bottomBarTop - 5, clockWidth + 1, 10);
        midlet.sheets[0].draw(g, (short)45, clockWidth + 1, bottomBarTop - 1, false);
        g.setColor(92161);
        g.fillRect(0, bottomBarTop - 1 - 4, clockWidth, 15);
        midlet.smallFont.layoutText(g, roundTitle(false), 2, bottomBarTop + 1 - 4, clockWidth, (short)1, midlet.smallFont.getLineHeight(), 0, false);
        drawPanel(g, clockX, bottomBarTop + 13, clockTextWidth, 14);
        if(matchClock.isExpired())
        {
            midlet.largeFont.drawWrappedSpaced(g, "0:00", clockX - 1, bottomBarTop + 13 + 2, clockTextWidth, (short)3);
        } else
        {
            // Formats the remaining time as m:ss with a zero-padded seconds part: 60000 ms shows
            // 1:00 and 9500 ms shows 0:09.
            long remaining = matchClock.getRemaining();
            long minutes = remaining / 60000L;
            long seconds = remaining / 1000L % 60L;
            String clockText;
            if(seconds > 9L)
                clockText = minutes + ":" + seconds;
            else
                clockText = minutes + ":0" + seconds;
            midlet.largeFont.drawWrappedSpaced(g, clockText, clockX - 1, bottomBarTop + 13 + 2, clockTextWidth, (short)3);
        }
        int remainingMs;
        // In the last 10 seconds a red frame blinks around the clock. It is drawn while the
        // remaining milliseconds within the current second are below 500, so 7300 ms shows it.
        if((remainingMs = (int)matchClock.getRemaining()) < 10000 && remainingMs % 1000 < 500)
        {
            g.setColor(0xff0000);
            g.drawRect(clockX - 1, bottomBarTop + 13 - 2, clockTextWidth + 1, midlet.largeFont.getLineHeight() + 2);
        }
        if(stage != 0)
            paintBox(g);
        // The game-over menu is drawn directly only when no other menu is active. Otherwise the
        // active menu is just marked for repaint.
        if(state == 5 && dialog != null)
        {
            if(midlet.activeMenu == null)
            {
                dialog.dirty = true;
                dialog.paint(g);
                return;
            }
            midlet.activeMenu.dirty = true;
        }
    }

    /**
     * Returns -1 for null or a ball that is not one of the two slots. save writes activeBall this
     * way, and getBall turns the index back into a ball.
     */
    public final short indexOfBall(ShotAnimation ball)
    {
        for(short index = 0; index < 2; index++)
            if(balls[index] == ball)
                return index;

        return -1;
    }

    public final ShotAnimation getBall(int i)
    {
        if(i >= 0 && i < 2)
            return balls[i];
        else
            return null;
    }

    /**
     * Hands out the first idle ball (state 0). Normal turns count balls down, and a ball is a
     * bonus ball when the count left after taking it is a multiple of 5, so the 5th, 10th and
     * later fifth balls are bonus balls. Tie-breaks never spend ballsLeft, and they refuse a new
     * ball while a ball is in state 2 without being made, or in state 4.
     */
    public final ShotAnimation nextBall()
    {
        if(ballsLeft > 0)
        {
            if(tieBreak)
            {
                for(int i = 0; i < 2; i++)
                    if(balls[i].state == 2 && !balls[i].made || balls[i].state == 4)
                        return null;

            }
            for(int j = 0; j < 2; j++)
                if(balls[j].state == 0)
                {
                    if(!tieBreak)
                    {
                        ballsLeft--;
                        balls[j].start(ballsLeft % 5 == 0);
                    } else
                    {
                        balls[j].start(false);
                    }
                    return balls[j];
                }

        }
        return null;
    }

    /**
     * Writes the panel first, then the match state. load reads the same fields in exactly this
     * order, so a field added here must be added there at the same point.
     */
    public final void save(DataOutputStream dataoutputstream)
        throws IOException
    {
        saveBase(dataoutputstream);
        dataoutputstream.writeBoolean(humanPlaying);
        dataoutputstream.writeByte(shotLevel);
        dataoutputstream.writeInt(state);
        dataoutputstream.writeByte(round);
        matchClock.save(dataoutputstream);
        autoShotTimer.save(dataoutputstream);
        dataoutputstream.writeBoolean(paused);
        dataoutputstream.writeByte(ballsLeft);
        dataoutputstream.writeByte(ballCounter);
        for(int i = 0; i < 2; i++)
            balls[i].save(dataoutputstream);

        for(int j = 0; j < 5; j++)
        {
            for(int k = 0; k < 5; k++)
                dataoutputstream.writeInt(shotGrid[j][k]);

        }

        for(int l = 0; l < 8; l++)
            players[l].save(dataoutputstream);

        writePlayers(roster, dataoutputstream);
        writePlayers(ranking, dataoutputstream);
        dataoutputstream.writeShort(currentIndex);
        dataoutputstream.writeByte(pictureSet);
        dataoutputstream.writeShort(ballX);
        dataoutputstream.writeInt(aimBaseY);
        dataoutputstream.writeInt(aimY);
        dataoutputstream.writeInt(phase);
        dataoutputstream.writeBoolean(hitFlash);
        dataoutputstream.writeShort(indexOfBall(activeBall));
        shotClock.save(dataoutputstream);
        dataoutputstream.writeByte(playerRow);
        dataoutputstream.writeShort(shownRound);
        dataoutputstream.writeShort(scrollRow);
        dataoutputstream.writeBoolean(tieBreak);
        writePlayers(tieBreakPlayers, dataoutputstream);
        writePlayers(tieBreakRanking, dataoutputstream);
        dataoutputstream.writeByte(tieBreakCount);
        dataoutputstream.writeByte(tieBreakInsert);
    }

    /**
     * Writes a count byte and then each player's slot index in players[]. readPlayers rebuilds a
     * list from those indices.
     */
    private final void writePlayers(Vector vector, DataOutputStream dataoutputstream)
        throws IOException
    {
        dataoutputstream.writeByte(vector.size());
        for(int i = 0; i < vector.size(); i++)
        {
            byte index = indexOfPlayer((SaveData)vector.elementAt(i));
            if(index < 0)
                return;
            dataoutputstream.writeByte(index);
        }

    }

    private final void readPlayers(Vector vector, DataInputStream datainputstream)
        throws IOException
    {
        byte count = datainputstream.readByte();
        for(int i = 0; i < count; i++)
        {
            byte index = datainputstream.readByte();
            // Reading stops at the first index outside the eight slots.
            if(index < 0 || index >= 8)
                return;
            vector.addElement(players[index]);
        }

    }

    private final boolean anyBallActive()
    {
        for(int i = 0; i < 2; i++)
            if(balls[i].state == 2 || balls[i].state == 3 || balls[i].state == 4)
                return true;

        return false;
    }

    /**
     * Pausing only applies during shooting. It freezes every timer, including the balls' timers,
     * so the clock and the animations resume where they stopped.
     */
    public final void pause()
    {
        if(paused)
            return;
        if(state == 2)
        {
            paused = true;
            matchClock.pause();
            shotClock.pause();
            blinkTimer.pause();
            autoShotTimer.pause();
            for(int i = 0; i < 2; i++)
                balls[i].timer.pause();

        }
    }

    public final void resume()
    {
        if(!paused)
            return;
        // Resuming is refused while the midlet reports itself suspended. The screen then stays
        // paused until resume is called again.
        if(!midlet.isSuspended())
        {
            paused = false;
            matchClock.resume();
            shotClock.resume();
            blinkTimer.resume();
            autoShotTimer.resume();
            for(int i = 0; i < 2; i++)
                balls[i].timer.resume();

        }
    }

    public final boolean isInGame()
    {
        // State 6 is the idle state set by init, and state 5 is game over.
        return state != 5 && state != 6;
    }

    public final boolean isNotOver()
    {
        return state != 6;
    }

    /**
     * Returns 1 when first ranks above second, -1 when it ranks below, and 0 on a full tie. A
     * player with more per-round entries in scores ranks higher outright. Otherwise rounds are
     * compared from the latest back to the first. Within a round a higher score wins, then the
     * smaller stamp (fewer seconds used), then more bonus hits. Only when a round ties on all
     * three does the next earlier round decide.
     */
    private static final int compareRanking(SaveData first, SaveData second)
    {
        if(first.scores.size() > second.scores.size())
            return 1;
        if(second.scores.size() > first.scores.size())
            return -1;
        for(int i = first.scores.size() - 1; i >= 0; i--)
        {
            Short firstScore = (Short)first.scores.elementAt(i);
            Short secondScore = (Short)second.scores.elementAt(i);
            Long firstTime = (Long)first.times.elementAt(i);
            Long secondTime = (Long)second.times.elementAt(i);
            Byte firstBonus = (Byte)first.bonusHits.elementAt(i);
            Byte secondBonus = (Byte)second.bonusHits.elementAt(i);
            if(firstScore.shortValue() > secondScore.shortValue())
                return 1;
            if(secondScore.shortValue() > firstScore.shortValue())
                return -1;
            // Both Long values are unboxed here, so the stamps are compared by value.
            if(firstTime < secondTime)
                return 1;
            if(secondTime < firstTime)
                return -1;
            if(firstBonus.byteValue() > secondBonus.byteValue())
                return 1;
            if(secondBonus.byteValue() > firstBonus.byteValue())
                return -1;
        }

        return 0;
    }

    private final byte indexOfPlayer(SaveData player)
    {
        for(byte index = 0; index < 8; index++)
            if(player == players[index])
                return index;

        return -1;
    }

    /**
     * Keeps vector best-first. The player goes in front of the first entry it does not belong
     * after, according to isBefore, or at the end if there is none. For example, inserting a
     * 12-point player into 15, 10 puts it at index 1.
     */
    public static final void insertSorted(Vector vector, SaveData player)
    {
        for(int i = 0; i < vector.size(); i++)
        {
            SaveData other = (SaveData)vector.elementAt(i);
            if(!isBefore(player, other))
            {
                vector.insertElementAt(player, i);
                return;
            }
        }

        vector.addElement(player);
    }

    /**
     * Keeps vector ordered by streak, highest first. A player equal to existing entries goes
     * after them. This orders the tie-break streak list.
     */
    public static final void insertByScore(Vector vector, SaveData player)
    {
        for(int i = 0; i < vector.size(); i++)
        {
            SaveData other = (SaveData)vector.elementAt(i);
            if(!hasLowerScore(player, other))
            {
                vector.insertElementAt(player, i);
                return;
            }
        }

        vector.addElement(player);
    }

    /**
     * True when player belongs after other in a best-first list. On a full tie a human player
     * goes ahead of one who is not; any other tie leaves the newcomer behind the existing entry.
     */
    private static final boolean isBefore(SaveData player, SaveData other)
    {
        int result = compareRanking(player, other);
        if(result == 1)
            return false;
        if(result == -1)
            return true;
        if(player.human && !other.human)
            return false;
        return true;
    }

    /**
     * Returns true unless player's streak is strictly greater, so an equal streak sorts after the
     * existing entry.
     */
    private static final boolean hasLowerScore(SaveData player, SaveData other)
    {
        if(player.streak > other.streak)
            return false;
        return true;
    }

    /**
     * The reference is dropped and gc is requested before reloading the court image, so both
     * copies are not held at once. Each ball gets a baseline 54 pixels below the backdrop's top
     * edge.
     */
    private final void initBalls()
    {
        backdrop = null;
        System.gc();
        backdrop = Sprite.load(GameConfig.courtSet[2]);
        for(int i = 0; i < 2; i++)
            balls[i].init(this, midlet, (short)((GameMidlet.screenHeight() - 30 - backdrop.getHeight()) + 54));

    }

    private final void clearShotGrid()
    {
        for(int i = 0; i < 5; i++)
        {
            for(int j = 0; j < 5; j++)
                shotGrid[i][j] = 0;

        }

    }

    /**
     * Returns the next human roster index after currentIndex, or -1 when there is none. Non-human
     * players are skipped because their shots were already simulated.
     */
    private final int nextActivePlayer()
    {
        for(int i = currentIndex + 1; i < roster.size(); i++)
        {
            SaveData player = (SaveData)roster.elementAt(i);
            if(player.human)
                return i;
        }

        return -1;
    }

    private final String roundTitle(boolean withTotal)
    {
        return roundLabel(-1, withTotal);
    }

    /**
     * A negative index means the current round. A tie-break title overrides all others. With
     * withTotal, rounds 0 to 2 read as n / 3. Otherwise the names are round 1, round 2, the final,
     * and then overtime numbered from 1, so index 4 is overtime 2.
     */
    private final String roundLabel(int index, boolean withTotal)
    {
        if(index < 0)
            index = round;
        if(tieBreak)
            return "打破僵局者";
        if(withTotal && index >= 0 && index <= 2)
            return "回合" + (index + 1) + " / 3";
        String label;
        switch(index)
        {
        case 0:
            label = "回合1";
            break;

        case 1:
            label = "回合2";
            break;

        case 2:
            label = "决赛";
            break;

        default:
            label = "加时" + (index - 3 + 1);
            break;
        }
        return label;
    }

    /**
     * Draws two outlines offset by one pixel, then fills the box black. The fill covers the inner
     * outline's top and left edges.
     */
    private final void drawPanel(Graphics g, int x, int y, int width, int height)
    {
        g.setColor(2237734);
        g.drawRect(x - 1, y - 1, width, height);
        g.setColor(10856361);
        g.drawRect(x, y, width, height);
        g.setColor(0);
        g.fillRect(x, y, width, height);
    }

    /**
     * Computes the HUD geometry from the screen size and leaves the match in idle state 6. It
     * builds the game-over menu with ids 0 (play again) and 1 (main menu), which onKeyPressed
     * matches. It always returns true.
     */
    public final boolean init(GameMidlet gamemidlet)
    {
        midlet = gamemidlet;
        // The bottom panel is 30 pixels tall. Most of the layout is measured up from its top edge.
        panelTop = (short)(GameMidlet.screenHeight() - 30);
        bottomBarTop = (short)((GameMidlet.screenHeight() - 30) - 10);
        scoreTop = (short)(panelTop + 3);
        scoreRightX = (short)((GameMidlet.screenWidth() - 1 - 22) - 1);
        scoreLabelWidth = 49;
        scoreWidth = (short)((scoreRightX - scoreLabelWidth) - 1 - 2);
        roundY = (short)((scoreTop + 14) + 2);
        ballX = (short)(GameMidlet.screenWidth() / 2);
        // The shooter's rest height, one pixel above the bottom panel, in 8-bit fixed point.
        aimBaseY = (GameMidlet.screenHeight() - 30 - 1) << 8;
        int height = GameMidlet.screenHeight() - 30;
        font = midlet.textFont;
        mode = 0;
        panelWidth = 0;
        panelHeight = height;
        // A y of -1000 keeps the hidden panel's columns well off screen.
        panelY = -1000;
        barA.setBounds(midlet.textFont, 0, panelY, 0, 0, (short)1);
        barB.setBounds(midlet.textFont, 0, panelY, 0, 0, (short)1);
        barC.setBounds(midlet.textFont, 0, panelY, 0, 0, (short)2);
        barA.visible = false;
        barB.visible = false;
        barC.visible = false;
        resetBar(-1, -1, 0, false);
        state = 6;
        dialog = null;
        initDialog(gameOverDialog);
        gameOverDialog.setCapacity(2);
        gameOverDialog.setTitle("游戏结束");
        gameOverDialog.add(0, "再次游戏");
        gameOverDialog.add(1, "主菜单");
        return true;
    }

    final void initDialog(MenuList menulist)
    {
        menulist.setItemFont(midlet.textFont);
        menulist.setTitleFont(midlet.textFont);
        menulist.backgroundColor = 2237030;
        menulist.highlightColor = 4473992;
        menulist.borderColor = 4473992;
        menulist.shadowColor = 1118549;
        menulist.wrap = true;
    }

    /**
     * Runs the shooter's jump each frame while shooting and the clock has not expired. Phase 1
     * waits until paint has shown the pickup pose (poseDrawn). Phase 3 goes straight to 4. Phase 6
     * returns to 0.
     */
    public final void onTickJump()
    {
        if(paused)
            return;
        switch(state)
        {
        case 0:
        case 1:
            return;

        case 2:
            if(matchClock.isExpired())
                return;
            switch(phase)
            {
            case 1:
                if(poseDrawn)
                    setPhase(2);
                break;

            case 3:
                setPhase(4);
                break;

            case 4:
                if(shotClock.isExpired())
                {
                    aimY = aimBaseY - 5120;
                    break;
                }
                // The rise is linear over 500 ms up to 5120, which is 20 pixels in this
                // fixed-point form. At 250 ms elapsed the shooter is 2560, or 10 pixels, above
                // base. The fall in phase 5 mirrors the rise, and aimY is then clamped to that
                // 20-pixel band.
                aimY = aimBaseY - GameMidlet.divide(GameMidlet.multiply(5120, (int)shotClock.getElapsed()), 500);
                break;

            case 5:
                if(shotClock.isExpired())
                {
                    aimY = aimBaseY;
                    setPhase(6);
                    break;
                }
                aimY = (aimBaseY - 5120) + GameMidlet.divide(GameMidlet.multiply(5120, (int)shotClock.getElapsed()), 500);
                break;

            case 6:
                setPhase(0);
                break;
            }
            if(aimY < aimBaseY - 5120)
            {
                aimY = aimBaseY - 5120;
                return;
            }
            if(aimY > aimBaseY)
                aimY = aimBaseY;
            break;

        default:
            break;
        }
    }

    /**
     * Places the rack icons, clock and pointer line. It uses panelTop, so init must run first. The
     * five grid slots span five slot widths plus 20 pixels of gaps and are centred.
     */
    public final void layoutHud()
    {
        short slotsWidth = (short)(5 * midlet.sheets[0].getFrameWidth((short)49) + 20);
        roundStartX = (short)((GameMidlet.screenWidth() - slotsWidth) / 2);
        clockTextWidth = (short)(midlet.largeFont.stringWidth("0:00") + 2);
        clockWidth = 46;
        clockX = 2;
        pointerX = (short)((GameMidlet.screenWidth() + midlet.sheets[0].getFrameWidth((short)-51)) / 2 - 6);
        pointerY = (short)(panelTop - 6);
        pointerInnerX = (short)(pointerX + 3);
        pointerInnerY = (short)(pointerY - midlet.sheets[0].getFrameHeight((short)31) / 2);
    }

    /**
     * Mirrors save field for field. Every list is emptied first because readPlayers appends.
     * initBalls runs before the balls' own state is read. currentPlayer is rebuilt from
     * currentIndex in whichever list the tieBreak flag selects.
     */
    public final void load(DataInputStream datainputstream)
        throws IOException
    {
        roster.removeAllElements();
        ranking.removeAllElements();
        tieBreakPlayers.removeAllElements();
        tieBreakRanking.removeAllElements();
        loadBase(datainputstream);
        humanPlaying = datainputstream.readBoolean();
        shotLevel = datainputstream.readByte();
        initBalls();
        state = datainputstream.readInt();
        round = datainputstream.readByte();
        matchClock.load(datainputstream);
        autoShotTimer.load(datainputstream);
        paused = datainputstream.readBoolean();
        ballsLeft = datainputstream.readByte();
        ballCounter = datainputstream.readByte();
        for(int i = 0; i < 2; i++)
            balls[i].load(datainputstream);

        for(int j = 0; j < 5; j++)
        {
            for(int k = 0; k < 5; k++)
                shotGrid[j][k] = datainputstream.readInt();

        }

        for(int l = 0; l < 8; l++)
            players[l].load(datainputstream);

        readPlayers(roster, datainputstream);
        readPlayers(ranking, datainputstream);
        currentIndex = datainputstream.readShort();
        pictureSet = datainputstream.readByte();
        ballX = datainputstream.readShort();
        aimBaseY = datainputstream.readInt();
        aimY = datainputstream.readInt();
        phase = datainputstream.readInt();
        hitFlash = datainputstream.readBoolean();
        activeBall = getBall(datainputstream.readShort());
        shotClock.load(datainputstream);
        playerRow = datainputstream.readByte();
        shownRound = datainputstream.readShort();
        scrollRow = datainputstream.readShort();
        tieBreak = datainputstream.readBoolean();
        readPlayers(tieBreakPlayers, datainputstream);
        readPlayers(tieBreakRanking, datainputstream);
        tieBreakCount = datainputstream.readByte();
        tieBreakInsert = datainputstream.readByte();
        if(!tieBreak)
            currentPlayer = (SaveData)roster.elementAt(currentIndex);
        else
            currentPlayer = (SaveData)tieBreakPlayers.elementAt(currentIndex);
    }

    /**
     * Does the entry work for a phase and then stores it. Taking a ball falls back to phase 0 when
     * nextBall has none. Both halves of the jump run on the same 500 ms shotClock. Landing with a
     * ball still held throws it automatically.
     */
    private final void setPhase(int newPhase)
    {
        switch(newPhase)
        {
        case 1:
            poseDrawn = false;
            activeBall = nextBall();
            positionBall();
            if(activeBall == null)
                newPhase = 0;
            break;

        case 4:
            if(activeBall != null)
                activeBall.visible = true;
            shotClock.start(500L);
            break;

        case 5:
            shotClock.start(500L);
            break;

        case 6:
            if(activeBall != null)
                releaseBall();
            break;
        }
        phase = newPhase;
    }

    /**
     * The throw is perfect when it comes within 50 ms of the peak: in the last 50 ms of the rise,
     * after the rise timer has run out, or in the first 50 ms of the fall. An early throw on the
     * way up first lifts the ball by the height of frame 44.
     */
    private final void releaseBall()
    {
        hitFlash = true;
        boolean perfect = false;
        GameMidlet game = GameMidlet.instance;
        if(phase == 4)
        {
            if(shotClock.isExpired())
                perfect = true;
            else
            if(500L - shotClock.getElapsed() < 50L)
                perfect = true;
        } else
        if(phase == 5 && !shotClock.isExpired() && shotClock.getElapsed() < 50L)
            perfect = true;
        if(phase == 4 && !shotClock.isExpired())
            activeBall.setPosition((short)(activeBall.xPos >> 8), (short)((activeBall.yPos >> 8) - game.sheets[0].getFrameHeight((short)44)));
        activeBall.launch(perfect);
        activeBall = null;
    }

    /**
     * Keeps a held ball 8 pixels left of the shooter's centre, following aimY with an offset of
     * half the difference between two frame heights.
     */
    private final void positionBall()
    {
        if(activeBall == null)
            return;
        GameMidlet game = GameMidlet.instance;
        int offset = game.sheets[0].getFrameHeight((short)-79) - game.sheets[0].getFrameHeight((short)44);
        activeBall.setPosition((short)(ballX - 8), (short)((aimY >> 8) - offset / 2));
    }

    public final void resetShooter(char key)
    {
        // 'B' selects picture set 0 and 'C' set 1.
        pictureSet = (byte)(key - 'B');
        aimY = aimBaseY;
        phase = 0;
        activeBall = null;
        hitFlash = false;
        shotHeld = false;
        paused = false;
    }

    /**
     * Empties all three panel columns and parks them off screen with a width of 10. A negative
     * width or height keeps the previous panel size. shown selects stage 1 (placed at once) or
     * stage 2 (slides down), and both colours reset to 0.
     */
    public final void resetBar(int width, int height, int listMode, boolean shown)
    {
        rowCount = 0;
        cursorRow = 0;
        panelY = -1000;
        barA.resetScroll();
        barB.resetScroll();
        barC.resetScroll();
        barA.clearText();
        barB.clearText();
        barC.clearText();
        barA.x = panelX;
        barA.y = panelY;
        barB.x = panelX;
        barB.y = panelY;
        barC.x = panelX;
        barC.y = panelY;
        barA.width = 10;
        barA.updateScroll();
        barB.width = 10;
        barB.updateScroll();
        barC.width = 10;
        barC.updateScroll();
        mode = (short)listMode;
        if(width >= 0)
            panelWidth = width;
        if(height >= 0)
            panelHeight = height;
        if(shown)
            stage = 1;
        else
            stage = 2;
        titleColor = 0;
        backColor = 0;
    }

    /**
     * Widens the panel to fit the title plus 28 pixels. It shrinks the height to the text when
     * that fits; otherwise it keeps the height and enables the scroll arrows (showScroll). Mode 0
     * is one text column; mode 1 is three aligned columns: position, name, score.
     */
    public final void layoutBox()
    {
        int titleWidth = font.stringWidth(titleText);
        titleWidth += 20;
        if(titleWidth + 8 > panelWidth)
            panelWidth = titleWidth + 8;
        panelX = (GameMidlet.screenWidth() - panelWidth) / 2;
        showScroll = true;
        // Only barA's text is measured, so in table mode the height depends on the position
        // column's rows.
        int textHeight = font.measureWrapped(barA.text, panelWidth - 8 - 6) + font.getLineGap();
        int neededHeight = textHeight + (12 + (font.getLineGap() + font.getLineHeight()) + 11);
        if(neededHeight <= panelHeight)
        {
            panelHeight = neededHeight;
            showScroll = false;
        }
        // A panel that slides starts fully above the screen, including the 11-pixel strip above
        // the frame.
        if(stage == 1)
            panelY = 0;
        else
        if(stage == 2)
            panelY = -panelHeight - 11;
        innerX = 4;
        innerY = 13;
        innerWidth = panelWidth - 8;
        innerHeight = font.getLineGap() + font.getLineHeight();
        innerOffsetX = innerX;
        barTop = innerY + innerHeight + 2;
        barWidth = innerWidth;
        barHeight = panelHeight - 11 - innerHeight - 6;
        int listHeight = barHeight - 6;
        if(showScroll)
            listHeight -= 3;
        barA.x = panelX + innerOffsetX + 3;
        barA.y = panelY + barTop + 3;
        if(mode == 0)
        {
            barA.width = barWidth - 6;
            barA.height = listHeight;
            barA.updateScroll();
            return;
        }
        barA.width = 16;
        barA.height = listHeight;
        barA.updateScroll();
        barB.x = barA.x + 16;
        barB.y = barA.y;
        barB.width = barWidth - 32;
        barB.height = listHeight;
        barB.updateScroll();
        // The score column is right-aligned within the list area, using its own width.
        barC.x = panelX + innerOffsetX + barWidth - barC.width - 3;
        barC.y = barA.y;
        barC.height = listHeight;
        barC.updateScroll();
    }

    public final void addText(String s)
    {
        barA.appendText(s);
    }

    /**
     * Widens the panel so the line plus 14 pixels of margin fits.
     */
    public final void addLine(String s)
    {
        int width;
        if((width = font.stringWidth(s) + 6 + 8) > panelWidth)
            panelWidth = width;
        barA.appendText(s);
        barA.appendText("\n");
    }

    /**
     * Only has an effect in table mode. Each column widens to its widest entry, and the panel
     * widens to the three columns plus 20 pixels. rowCount counts table rows.
     */
    public final void addRoundRow(byte position, String name, short score)
    {
        if(mode != 1)
            return;
        String positionText = position + ".";
        barA.appendText(positionText);
        barA.appendText("\n");
        int positionWidth;
        if((positionWidth = font.stringWidth(positionText)) > barA.width)
        {
            barA.width = positionWidth;
            barA.height = panelHeight;
            barA.updateScroll();
        } else
        {
            positionWidth = barA.width;
        }
        barB.appendText(name);
        barB.appendText("\n");
        int nameWidth;
        if((nameWidth = font.stringWidth(name)) > barB.width)
        {
            barB.width = nameWidth;
            barB.height = panelHeight;
            barB.updateScroll();
        } else
        {
            nameWidth = barB.width;
        }
        String scoreText = String.valueOf(score);
        barC.appendText(scoreText);
        barC.appendText("\n");
        int scoreTextWidth;
        if((scoreTextWidth = font.stringWidth(scoreText)) > barC.width)
        {
            barC.width = scoreTextWidth;
            barC.height = panelHeight;
            barC.updateScroll();
        } else
        {
            scoreTextWidth = barC.width;
        }
        int rowWidth = positionWidth + nameWidth + scoreTextWidth;
        rowWidth += 12;
        rowWidth += 8;
        if(rowWidth > panelWidth)
            panelWidth = rowWidth;
        rowCount++;
    }

    /**
     * Moves the panel 20 pixels per tick: down until its top reaches 0 (stage 1), or up until it
     * is fully hidden (stage 0). A 100-pixel panel starting at -111 arrives on the sixth tick. The
     * column positions follow the panel.
     */
    public final void animateBox()
    {
        switch(stage)
        {
        case 2:
        case 3:
            if(stage == 2)
            {
                panelY += 20;
                if(panelY >= 0)
                {
                    panelY = 0;
                    stage = 1;
                }
            } else
            {
                panelY -= 20;
                if(panelY < -panelHeight)
                {
                    panelY = -panelHeight;
                    stage = 0;
                }
            }
            int listY = panelY + barTop + 3;
            barA.y = listY;
            barB.y = listY;
            barC.y = listY;
            break;
        }
    }

    /**
     * Draws the framed panel with its title bar and blinking side arrows, then the content: one
     * text column in mode 0, or three columns with row colours and a cursor in mode 1.
     */
    public final void paintBox(Graphics g)
    {
        if(stage == 0)
            return;
        GameMidlet game = GameMidlet.instance;
        game.sheets[0].draw(g, (short)43, (panelX + panelWidth / 2) - game.sheets[0].getFrameWidth((short)43) / 2, panelY, false);
        g.setColor(10856361);
        g.drawRect(panelX, panelY + 11, panelWidth - 1, panelHeight - 11 - 1);
        g.setColor(2237734);
        g.drawRect(panelX + 1, panelY + 11 + 1, panelWidth - 2, panelHeight - 11 - 2);
        g.setColor(4409932);
        g.fillRect(panelX + 1, panelY + 11 + 1, panelWidth - 2, panelHeight - 11 - 2);
        g.setColor(2237734);
        g.drawRect(panelX + innerX, panelY + innerY, innerWidth - 1, innerHeight);
        g.setColor(10856361);
        g.drawRect(panelX + innerX + 1, panelY + innerY, innerWidth - 2, innerHeight - 2);
        g.setColor(titleColor);
        g.fillRect(panelX + innerX + 1, panelY + innerY, innerWidth - 2, innerHeight - 2);
        font.layoutText(g, titleText, panelX + innerX + 1, panelY + innerY, innerWidth - 2, (short)3, innerHeight - 2, 0, false);
        g.setColor(16764160);
        if(blinkTimer.now() % 1000L < 500L)
        {
            if(showLeft)
                GameMidlet.drawArrow(g, (panelX + innerX) - 7, panelY + innerY + 3, 5, 2);
            if(showRight)
                GameMidlet.drawArrow(g, panelX + innerX + innerWidth - 5 + 8, panelY + innerY + 3, 5, 3);
        }
        g.setColor(2237734);
        g.drawRect(panelX + innerOffsetX, panelY + barTop, barWidth - 1, barHeight - 1);
        g.setColor(backColor);
        g.fillRect(panelX + innerOffsetX + 1, panelY + barTop + 1, barWidth - 2, barHeight - 2);
        if(mode == 0)
        {
            barA.paint(g);
        } else
        {
            int fillY = panelY + barTop + 1;
            // In table mode the first rowCount / 2 rows (the players who advance) get the win
            // colour. The rest get the loss colour, unless the final is tied.
            if(barA.scrollOffset < rowCount / 2)
            {
                g.setColor(16896);
                int qualifiedHeight = (rowCount / 2 - barA.scrollOffset) * (font.getLineGap() + font.getLineHeight());
                g.fillRect(panelX + innerOffsetX + 1, fillY, barWidth - 2, qualifiedHeight);
                fillY += qualifiedHeight;
            }
            int listBottom = panelY + barTop + barA.height + 3;
            if(fillY < listBottom)
            {
                if(tieRound)
                    g.setColor(16896);
                else
                    g.setColor(5373952);
                g.fillRect(panelX + innerOffsetX + 1, fillY, barWidth - 2, listBottom - fillY - 1);
            }
            barA.paint(g);
            barB.paint(g);
            barC.paint(g);
            int cursorY = barA.y - 1;
            // The cursor's y is found by stepping row by row from the first visible row; row
            // height is lineGap + lineHeight throughout this panel.
            for(int row = barA.scrollOffset; row < cursorRow; row++)
                cursorY += font.getLineGap() + font.getLineHeight();

            g.setColor(16764160);
            g.drawRect(panelX + innerOffsetX, cursorY, barWidth, font.getLineHeight());
            if(blinkTimer.now() % 1000L < 500L)
                GameMidlet.drawArrow(g, panelX + innerOffsetX + barWidth + 2, cursorY + (font.getLineHeight() - 9) / 2, 9, 3);
        }
        if(showScroll)
        {
            g.setColor(16764160);
            int arrowY = panelY + barTop + barHeight - 5;
            if(barA.hasScrollUp())
                GameMidlet.drawArrow(g, panelX + panelWidth / 2 - 5 - 1, arrowY, 5, 0);
            if(barA.hasScrollDown())
                GameMidlet.drawArrow(g, panelX + panelWidth / 2 + 1, arrowY, 5, 1);
        }
    }

    /**
     * In table mode this moves the cursor and scrolls all three columns together, only when the
     * cursor leaves the visible rows. Other modes just scroll the text.
     */
    public final void scrollUp()
    {
        if(mode == 1)
        {
            if(cursorRow > 0)
                cursorRow--;
            if(cursorRow < barA.scrollOffset)
            {
                barA.scrollUp();
                barB.scrollUp();
                barC.scrollUp();
            }
        } else
        {
            barA.scrollUp();
        }
    }

    public final void scrollDown()
    {
        if(mode == 1)
        {
            if(cursorRow < rowCount - 1)
                cursorRow++;
            // Rows that fit are the list height divided by the row height, and the view scrolls
            // once the cursor reaches that row below the offset.
            int visibleRows = barA.height / (font.getLineGap() + font.getLineHeight());
            if(cursorRow >= barA.scrollOffset + visibleRows)
            {
                barA.scrollDown();
                barB.scrollDown();
                barC.scrollDown();
            }
            return;
        }
        barA.scrollDown();
    }

    /**
     * Restores a scroll position by resetting the columns and stepping down rows times, keeping
     * the three columns aligned.
     */
    public final void scrollTo(int rows)
    {
        barA.resetScroll();
        barB.resetScroll();
        barC.resetScroll();
        for(int j = 0; j < rows; j++)
        {
            barA.scrollDown();
            barB.scrollDown();
            barC.scrollDown();
        }

    }

    public final void saveBar(DataOutputStream dataoutputstream, TextBox textbox)
        throws IOException
    {
        dataoutputstream.writeInt(textbox.x);
        dataoutputstream.writeInt(textbox.y);
        dataoutputstream.writeInt(textbox.width);
        dataoutputstream.writeInt(textbox.height);
        dataoutputstream.writeInt(textbox.scrollOffset);
        dataoutputstream.writeUTF(textbox.text);
    }

    /**
     * setBounds is called first so the box is rebuilt, then the saved fields override its values
     * and the saved text is appended. The box is left hidden.
     */
    public final void loadBar(DataInputStream datainputstream, TextBox textbox)
        throws IOException
    {
        int x = datainputstream.readInt();
        int y = datainputstream.readInt();
        int width = datainputstream.readInt();
        int height = datainputstream.readInt();
        textbox.setBounds(font, x, y, width, height, (short)1);
        int scrollOffset = datainputstream.readInt();
        String text = datainputstream.readUTF();
        textbox.x = x;
        textbox.y = y;
        textbox.width = width;
        textbox.height = height;
        textbox.scrollOffset = scrollOffset;
        textbox.appendText(text);
        textbox.visible = false;
    }

    /**
     * The font is stored as an index from fontIndex and restored by fontAt. loadBase must read
     * these fields in the same order.
     */
    public final void saveBase(DataOutputStream dataoutputstream)
        throws IOException
    {
        dataoutputstream.writeInt(panelX);
        dataoutputstream.writeInt(panelY);
        dataoutputstream.writeInt(panelWidth);
        dataoutputstream.writeInt(panelHeight);
        dataoutputstream.writeInt(rowCount);
        dataoutputstream.writeByte(cursorRow);
        dataoutputstream.writeInt(GameMidlet.instance.fontIndex(font));
        dataoutputstream.writeUTF(titleText);
        dataoutputstream.writeInt(titleColor);
        dataoutputstream.writeInt(backColor);
        dataoutputstream.writeBoolean(showScroll);
        dataoutputstream.writeBoolean(showLeft);
        dataoutputstream.writeBoolean(showRight);
        dataoutputstream.writeInt(stage);
        dataoutputstream.writeInt(mode);
        dataoutputstream.writeInt(innerX);
        dataoutputstream.writeInt(innerY);
        dataoutputstream.writeInt(innerWidth);
        dataoutputstream.writeInt(innerHeight);
        dataoutputstream.writeInt(innerOffsetX);
        dataoutputstream.writeInt(barTop);
        dataoutputstream.writeInt(barWidth);
        dataoutputstream.writeInt(barHeight);
        saveBar(dataoutputstream, barA);
        saveBar(dataoutputstream, barB);
        saveBar(dataoutputstream, barC);
    }

    public final void loadBase(DataInputStream datainputstream)
        throws IOException
    {
        panelX = datainputstream.readInt();
        panelY = datainputstream.readInt();
        panelWidth = datainputstream.readInt();
        panelHeight = datainputstream.readInt();
        rowCount = datainputstream.readInt();
        cursorRow = datainputstream.readByte();
        font = GameMidlet.instance.fontAt(datainputstream.readInt());
        titleText = datainputstream.readUTF();
        titleColor = datainputstream.readInt();
        backColor = datainputstream.readInt();
        showScroll = datainputstream.readBoolean();
        showLeft = datainputstream.readBoolean();
        showRight = datainputstream.readBoolean();
        stage = (short)datainputstream.readInt();
        mode = (short)datainputstream.readInt();
        innerX = datainputstream.readInt();
        innerY = datainputstream.readInt();
        innerWidth = datainputstream.readInt();
        innerHeight = datainputstream.readInt();
        innerOffsetX = datainputstream.readInt();
        barTop = datainputstream.readInt();
        barWidth = datainputstream.readInt();
        barHeight = datainputstream.readInt();
        loadBar(datainputstream, barA);
        loadBar(datainputstream, barB);
        loadBar(datainputstream, barC);
    }

    private byte pictureSet;
    private short ballX;
    private int aimBaseY;
    private int aimY;
    /**
     * The shooter's jump step: 0 idle, 1 ball taken, 2 ready, 3 jump started, 4 rising, 5 falling,
     * 6 landed.
     */
    private int phase;
    public PausableTimer shotClock;
    private boolean hitFlash;
    private ShotAnimation activeBall;
    private boolean shotHeld;
    int panelX;
    int panelY;
    int panelWidth;
    int panelHeight;
    int rowCount;
    byte cursorRow;
    BitmapFont font;
    String titleText;
    int titleColor;
    int backColor;
    boolean showScroll;
    boolean showLeft;
    boolean showRight;
    boolean tieRound;
    /**
     * Panel slide state: 0 hidden, 1 fully shown, 2 sliding in, 3 sliding out.
     */
    short stage;
    /**
     * Panel layout: 0 is a single text column, 1 is the three-column standings table.
     */
    short mode;
    int innerX;
    int innerY;
    int innerWidth;
    int innerHeight;
    int innerOffsetX;
    int barTop;
    int barWidth;
    int barHeight;
    PausableTimer blinkTimer;
    TextBox barA;
    TextBox barB;
    TextBox barC;
    private GameMidlet midlet;
    public MenuList dialog;
    public MenuList gameOverDialog;
    public SaveData currentPlayer;
    private short panelTop;
    private short scoreTop;
    private short bottomBarTop;
    private short scoreRightX;
    private short scoreLabelWidth;
    private short scoreWidth;
    private short roundStartX;
    public short roundY;
    private short clockWidth;
    private short clockX;
    private short clockTextWidth;
    private short pointerX;
    private short pointerY;
    private short pointerInnerX;
    private short pointerInnerY;
    boolean humanPlaying;
    /**
     * The grid row the next normal shot is marked in, from 0 to 4.
     */
    byte shotLevel;
    private Sprite backdrop;
    private int state;
    /**
     * Rounds 0 and 1 halve the field, round 2 is the final and any later round is overtime. It
     * indexes every per-round Vector in SaveData.
     */
    private byte round;
    public PausableTimer matchClock;
    public PausableTimer autoShotTimer;
    boolean paused;
    private byte ballsLeft;
    private byte ballCounter;
    public ShotAnimation balls[];
    private int shotGrid[][];
    private boolean poseDrawn;
    private SaveData players[];
    public Vector roster;
    public Vector ranking;
    private short currentIndex;
    private byte playerRow;
    private short shownRound;
    private short scrollRow;
    private boolean tieBreak;
    private Vector tieBreakPlayers;
    private Vector tieBreakRanking;
    /**
     * The number of qualifying places still contested in the current tie-break.
     */
    private byte tieBreakCount;
    /**
     * The ranking index of the first qualifying place still contested. It moves down as tied
     * players qualify.
     */
    private byte tieBreakInsert;
}
