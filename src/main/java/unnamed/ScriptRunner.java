package unnamed;

/**
 * Drives a MapObject from script commands returned by object.script.nextLooped(). Each command is
 * a name in slot 0 and an argument in slot 1.
 */
public final class ScriptRunner extends Walker {
    public ScriptRunner(GameManager game) {
        super(game);
    }

    public final boolean onBlocked(MapObject object, int value) {
        return true;
    }

    // Runs script commands until one of them starts a timed wait or move
    public final void onStart(MapObject object) {
        // Instant commands continue straight to the next command. The loop returns without reading
        // a command when script is null or scriptOver is set, which "over" does.
        while (true) {
            if (object.script != null && !object.scriptOver) {
                String[] command;
                if ((command = (String[]) object.script.nextLooped())[0].equals("wait")) {
                    int ticks = Integer.parseInt(command[1]);
                    // heading 4 marks waiting. Moves set heading 0 to 3 from the axis and sign of the
                    // distance.
                    object.heading = 4;
                    if (object.solid) {
                        object.setVariant((byte) 0);
                    }

                    // ticks is truncated to a byte, so values above 127 wrap negative.
                    object.step = (byte) ticks;
                    return;
                }

                int value;
                // Anything other than an x or y move goes through the chain of instant commands.
                // Unknown names are skipped silently.
                if (!command[0].equals("xmove") && !command[0].equals("xmoveto")) {
                    if (!command[0].equals("ymove") && !command[0].equals("ymoveto")) {
                        if (command[0].equals("trigger")) {
                            this.game.queueCommands(ResourceRegistry.takeFlagAction(Integer.parseInt(command[1])), false);
                            continue;
                        }

                        if (command[0].equals("cspeed")) {
                            value = Integer.parseInt(command[1]);
                            // A bad number throws NumberFormatException. An index outside the
                            // table throws ArrayIndexOutOfBoundsException.
                            object.speed = Tables.speeds[value];
                            continue;
                        }

                        if (command[0].equals("aspeed")) {
                            value = Integer.parseInt(command[1]);
                            object.animDelay = Tables.animDelays[value];
                            continue;
                        }

                        if (command[0].equals("turn")) {
                            int facing = Integer.parseInt(command[1]);
                            object.setFacing((byte) facing);
                            continue;
                        }

                        if (command[0].equals("state")) {
                            byte variant = (byte) Integer.parseInt(command[1]);
                            object.setVariant(variant);
                            continue;
                        }

                        if (command[0].equals("auto")) {
                            byte mode;
                            // Only 1 turns solid on. Any other value turns it off.
                            if ((mode = (byte) Integer.parseInt(command[1])) == 1) {
                                object.solid = true;
                            } else {
                                object.solid = false;
                            }
                            continue;
                        }

                        if (command[0].equals("free")) {
                            // Only the exact text "0" clears hidden.
                            if (command[1].equals("0")) {
                                object.hidden = false;
                            } else {
                                object.hidden = true;
                            }
                            continue;
                        }

                        if (command[0].equals("pause")) {
                            // pause and continue change the shared counter without clamping, so
                            // scripts must pair them.
                            ++this.game.blockingCount;
                            continue;
                        }

                        if (command[0].equals("continue")) {
                            --this.game.blockingCount;
                            continue;
                        }

                        if (command[0].equals("action")) {
                            // The action uses the current heading: the last move's direction code,
                            // or 4 after a wait.
                            object.setAction((int) object.heading);
                            continue;
                        }

                        if (command[0].equals("over")) {
                            // Setting scriptOver makes the next pass of the loop return.
                            object.heading = object.facing;
                            object.scriptOver = true;
                        }
                        continue;
                    }

                    value = Integer.parseInt(command[1]);
                    if (command[0].equals("ymoveto")) {
                        // ymoveto turns an absolute cell into a relative distance. Target 5 from
                        // cellY 8 gives -3, so heading 0 and step 3.
                        value -= object.cellY;
                    }

                    // A distance of zero gives heading 0 and step 0.
                    object.heading = value > 0 ? (byte) 2 : (byte) 0;
                    object.setVariant((byte) 1);
                    if (object.solid) {
                        // The object turns to face the move only while solid is set.
                        object.setFacing(object.heading);
                    }

                    object.step = (byte) Math.abs(value);
                    return;
                }

                int distance = Integer.parseInt(command[1]);
                if (command[0].equals("xmoveto")) {
                    distance -= object.cellX;
                }

                // A distance of zero here gives heading 3 and step 0.
                object.heading = distance > 0 ? (byte) 1 : (byte) 3;
                object.setVariant((byte) 1);
                if (object.solid) {
                    object.setFacing(object.heading);
                }

                object.step = (byte) Math.abs(distance);
                return;
            }

            return;
        }
    }
}
