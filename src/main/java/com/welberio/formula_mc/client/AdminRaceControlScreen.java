/*
 * Builds a race-control admin screen on which operators change mode, qualification stage, lap
 * count, weather and flag, start the race, toggle the formation lap, apply steward actions to
 * assigned drivers and assign teams to online players. Each button changes a local field, sends a
 * serverbound packet through ModNetwork.CHANNEL, then calls rebuild, which clears every widget and
 * recreates it from the current fields. Initial values, and refreshes through syncFromServer, come
 * from ClientRaceControlState, and player lists come from ClientDriverRosterState. Only one of the
 * two side panels and at most one dropdown list are shown at a time, and scrolling in an open list
 * moves it by one row per wheel step.
 */
package com.welberio.formula_mc.client;

import com.welberio.formula_mc.network.ModNetwork;
import com.welberio.formula_mc.network.ServerboundDriverTeamPacket;
import com.welberio.formula_mc.network.ServerboundFormationLapPacket;
import com.welberio.formula_mc.network.ServerboundRaceControlUpdatePacket;
import com.welberio.formula_mc.network.ServerboundRaceStartPacket;
import com.welberio.formula_mc.network.ServerboundStewardActionPacket;
import com.welberio.formula_mc.race.RaceSession;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class AdminRaceControlScreen extends Screen {
    private static final int PANEL = 0xE50A0D12;
    private static final int RED = 0xFFE10600;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int MUTED = 0xFF8A8F98;
    private static final int YELLOW = 0xFFFFD400;
    private static final int GREEN = 0xFF34E05A;
    private static final int CYAN = 0xFF00D7FF;
    private static final int PANEL_W = 520;
    private static final int PANEL_H = 344;
    private static final int BUTTON_W = 92;
    private static final int BUTTON_H = 20;
    private static final int GAP = 8;
    private static final int STEWARD_BUTTON_W = 130;
    private static final int DROPDOWN_VISIBLE_ROWS = 8;
    private static final String PANEL_STEWARDS = "stewards";
    private static final String PANEL_TEAMS = "teams";
    private static final String DROPDOWN_STEWARD_DRIVER = "steward_driver";
    private static final String DROPDOWN_TEAM_PLAYER = "team_player";
    private static final String DROPDOWN_TEAM = "team";

    /**
     * Session settings mirrored from ClientRaceControlState; every sendUpdate sends all of them
     * together, so each must hold a valid value before any button is clicked.
     */
    private String modeKey;
    private int raceLaps;
    private String qualificationStageKey;
    private String weatherKey;
    private String flagKey;
    private String selectedDriverName = "";
    private String selectedTeamPlayerName = "";
    private String selectedTeamKey = RaceSession.Team.RED_BULL.key();
    /**
     * Either PANEL_STEWARDS or PANEL_TEAMS; it decides which side panel the widget build adds.
     */
    private String sidePanel = PANEL_STEWARDS;
    /**
     * Id of the dropdown whose list is expanded, or the empty string when none is open; only one
     * list can be open at a time.
     */
    private String openDropdown = "";
    /**
     * Per-dropdown index of the first visible row, kept separately so that switching lists does
     * not reset each list's position.
     */
    private int stewardDriverScroll;
    private int teamPlayerScroll;
    private int teamScroll;
    /**
     * Set while rebuild is recreating widgets so that a nested rebuild call returns at once.
     */
    private boolean rebuilding;

    public AdminRaceControlScreen() {
        super(Component.m_237115_("screen.formula_mc.race_control"));
        // Fills the settings and selections before any widget exists, so the first build already
        // marks the current choices.
        syncFieldsFromClientState();
    }

    @Override
    protected void m_7856_() {
        // Offsets that centre the fixed 520 by 344 panel; each button and label is placed relative
        // to x and y.
        int x = (this.f_96543_ - PANEL_W) / 2;
        int y = (this.f_96544_ - PANEL_H) / 2;
        int rowX = x + 26;
        int stewardX = x + 365;
        // Repairs the selections before building, so that a driver or player who left the roster
        // is replaced by the first remaining name.
        ensureSelectedDriver();
        ensureTeamSelection();

        this.addButton(rowX, y + 48, "screen.formula_mc.race_control.mode_qualification",
                RaceSession.Mode.QUALIFICATION.key().equals(modeKey),
                () -> setMode(RaceSession.Mode.QUALIFICATION.key()));
        // Each row has three buttons spaced BUTTON_W + GAP = 100 apart, so they start at rowX,
        // rowX + 100 and rowX + 200.
        this.addButton(rowX + BUTTON_W + GAP, y + 48, "screen.formula_mc.race_control.mode_race",
                RaceSession.Mode.RACE.key().equals(modeKey),
                () -> setMode(RaceSession.Mode.RACE.key()));
        this.addButton(rowX + (BUTTON_W + GAP) * 2, y + 48, "screen.formula_mc.race_control.mode_free_practice",
                RaceSession.Mode.FREE_PRACTICE.key().equals(modeKey),
                () -> setMode(RaceSession.Mode.FREE_PRACTICE.key()));

        // Picking any stage also switches the mode to qualification through setQualificationStage.
        this.addButton(rowX, y + 91, "screen.formula_mc.race_control.stage_q1",
                RaceSession.QualificationStage.Q1.key().equals(qualificationStageKey),
                () -> setQualificationStage(RaceSession.QualificationStage.Q1.key()));
        this.addButton(rowX + BUTTON_W + GAP, y + 91, "screen.formula_mc.race_control.stage_q2",
                RaceSession.QualificationStage.Q2.key().equals(qualificationStageKey),
                () -> setQualificationStage(RaceSession.QualificationStage.Q2.key()));
        this.addButton(rowX + (BUTTON_W + GAP) * 2, y + 91, "screen.formula_mc.race_control.stage_q3",
                RaceSession.QualificationStage.Q3.key().equals(qualificationStageKey),
                () -> setQualificationStage(RaceSession.QualificationStage.Q3.key()));

        this.addButton(rowX, y + 134, "screen.formula_mc.race_control.laps_minus", false, () -> {
            // Keeps the lap count from 1 to 200: pressing plus at 200 gives min(200, 201) = 200,
            // and pressing minus at 1 stays 1.
            raceLaps = Math.max(1, raceLaps - 1);
            sendUpdate(false);
            rebuild();
        });
        this.addButton(rowX + BUTTON_W + GAP, y + 134, "screen.formula_mc.race_control.laps_plus", false, () -> {
            raceLaps = Math.min(200, raceLaps + 1);
            sendUpdate(false);
            rebuild();
        });

        this.addButton(rowX, y + 177, "screen.formula_mc.race_control.weather_clear",
                RaceSession.Weather.CLEAR.key().equals(weatherKey), () -> setWeather(RaceSession.Weather.CLEAR.key()));
        this.addButton(rowX + BUTTON_W + GAP, y + 177, "screen.formula_mc.race_control.weather_rain",
                RaceSession.Weather.RAIN.key().equals(weatherKey), () -> setWeather(RaceSession.Weather.RAIN.key()));
        this.addButton(rowX + (BUTTON_W + GAP) * 2, y + 177, "screen.formula_mc.race_control.weather_thunder",
                RaceSession.Weather.THUNDER.key().equals(weatherKey),
                () -> setWeather(RaceSession.Weather.THUNDER.key()));

        this.addButton(rowX, y + 220, "screen.formula_mc.race_control.flag_clear",
                RaceSession.Flag.CLEAR.key().equals(flagKey), () -> setFlag(RaceSession.Flag.CLEAR.key()));
        this.addButton(rowX + BUTTON_W + GAP, y + 220, "screen.formula_mc.race_control.flag_yellow",
                RaceSession.Flag.YELLOW.key().equals(flagKey), () -> setFlag(RaceSession.Flag.YELLOW.key()));
        this.addButton(rowX + (BUTTON_W + GAP) * 2, y + 220, "screen.formula_mc.race_control.flag_red",
                RaceSession.Flag.RED.key().equals(flagKey), () -> setFlag(RaceSession.Flag.RED.key()));

        // Spans all three columns: 92 * 3 + 8 * 2 = 292 pixels wide.
        this.m_142416_(Button.m_253074_(Component.m_237115_("screen.formula_mc.race_control.start_race"),
                        button -> startRace())
                .m_252987_(rowX, y + 254, BUTTON_W * 3 + GAP * 2, BUTTON_H)
                .m_253136_());
        // The packet asks for the opposite of the formation-lap state the client knows now; the
        // marker on this button follows that state only after a later rebuild.
        this.addPanelTabButton(rowX, y + 298, BUTTON_W * 3 + GAP * 2,
                "screen.formula_mc.race_control.formation_lap",
                ClientRaceControlState.isFormationLap(),
                () -> ModNetwork.CHANNEL.sendToServer(
                        new ServerboundFormationLapPacket(!ClientRaceControlState.isFormationLap())));

        // Switching tabs also closes any open dropdown, because its list belongs to the panel that
        // is being replaced.
        this.addPanelTabButton(stewardX, y + 36, 62,
                "screen.formula_mc.race_control.stewards_tab",
                PANEL_STEWARDS.equals(sidePanel), () -> {
                    sidePanel = PANEL_STEWARDS;
                    openDropdown = "";
                    rebuild();
                });
        this.addPanelTabButton(stewardX + 68, y + 36, 62,
                "screen.formula_mc.race_control.teams_tab",
                PANEL_TEAMS.equals(sidePanel), () -> {
                    sidePanel = PANEL_TEAMS;
                    openDropdown = "";
                    rebuild();
                });

        if (PANEL_TEAMS.equals(sidePanel)) {
            this.initTeamsPanel(stewardX, y);
        } else {
            this.initStewardsPanel(stewardX, y);
        }
    }

    /**
     * Called with new server state: it overwrites the local fields with ClientRaceControlState
     * values, dropping unsent local choices, and then rebuilds the widgets.
     */
    public void syncFromServer() {
        syncFieldsFromClientState();
        rebuild();
    }

    /**
     * Standard 92 by 20 button; a selected option is shown with a "> " prefix, because rebuilding
     * after each change recreates every button with fresh text.
     */
    private void addButton(int x, int y, String translationKey, boolean selected, Runnable action) {
        Component text = selected
                ? Component.m_237113_("> ").m_7220_(Component.m_237115_(translationKey))
                : Component.m_237115_(translationKey);
        this.m_142416_(Button.m_253074_(text, button -> action.run())
                .m_252987_(x, y, BUTTON_W, BUTTON_H)
                .m_253136_());
    }

    /**
     * Variable-width button whose active flag is set from the caller, used to disable actions
     * while no driver or player is selected.
     */
    private void addStewardButton(int x, int y, int width, String translationKey, boolean active, Runnable action) {
        Button button = Button.m_253074_(Component.m_237115_(translationKey), ignored -> action.run())
                .m_252987_(x, y, width, BUTTON_H)
                .m_253136_();
        button.f_93623_ = active;
        this.m_142416_(button);
    }

    private void addPanelTabButton(int x, int y, int width, String translationKey, boolean selected, Runnable action) {
        Component text = selected
                ? Component.m_237113_("> ").m_7220_(Component.m_237115_(translationKey))
                : Component.m_237115_(translationKey);
        this.m_142416_(Button.m_253074_(text, ignored -> action.run())
                .m_252987_(x, y, width, BUTTON_H)
                .m_253136_());
    }

    /**
     * The driver list holds only assigned drivers; every steward action button is disabled while
     * that list, and so the selection, is empty.
     */
    private void initStewardsPanel(int x, int y) {
        List<String> drivers = assignedDriverNames();
        this.addDropdown(DROPDOWN_STEWARD_DRIVER, x, y + 74, STEWARD_BUTTON_W,
                selectedDriverName.isEmpty()
                        ? Component.m_237115_("screen.formula_mc.race_control.no_assigned_driver")
                        : Component.m_237113_(selectedDriverName),
                drivers,
                Component::m_237113_,
                value -> selectedDriverName = value);

        this.addStewardButton(x, y + 250, STEWARD_BUTTON_W,
                "screen.formula_mc.race_control.driver_dnf",
                !selectedDriverName.isEmpty(), () -> sendStewardAction("dnf"));
        this.addStewardButton(x, y + 274, STEWARD_BUTTON_W,
                "screen.formula_mc.race_control.driver_return_position",
                !selectedDriverName.isEmpty(), () -> sendStewardAction("return_position"));
        this.addStewardButton(x, y + 298, STEWARD_BUTTON_W,
                "screen.formula_mc.race_control.driver_5s_penalty",
                !selectedDriverName.isEmpty(), () -> sendStewardAction("five_second_penalty"));
        this.addStewardButton(x, y + 322, STEWARD_BUTTON_W,
                "screen.formula_mc.race_control.driver_blue_flag",
                !selectedDriverName.isEmpty(), () -> sendStewardAction("blue_flag"));
    }

    /**
     * Player selector, then team selector, then assignment buttons, each placed lower in the
     * panel.
     */
    private void initTeamsPanel(int x, int y) {
        this.addDropdown(DROPDOWN_TEAM_PLAYER, x, y + 74, STEWARD_BUTTON_W,
                selectedTeamPlayerName.isEmpty()
                        ? Component.m_237115_("screen.formula_mc.race_control.no_driver")
                        : playerTeamLabel(selectedTeamPlayerName),
                onlinePlayerNames(),
                this::playerTeamLabel,
                value -> selectedTeamPlayerName = value);
        // An open player list draws rows from y + 98 down to y + 98 + 8 * 18 = y + 242, over the
        // team selector at y + 176, so the widgets below are left out while it is open.
        if (DROPDOWN_TEAM_PLAYER.equals(openDropdown)) {
            return;
        }

        this.addDropdown(DROPDOWN_TEAM, x, y + 176, STEWARD_BUTTON_W,
                teamLabel(selectedTeamKey),
                teamKeys(),
                this::teamLabel,
                value -> selectedTeamKey = value);
        // An open team list covers y + 200 to y + 344, which includes the assignment buttons at y
        // + 258 and y + 282, so they are left out as well.
        if (DROPDOWN_TEAM.equals(openDropdown)) {
            return;
        }

        this.addStewardButton(x, y + 258, STEWARD_BUTTON_W,
                "screen.formula_mc.race_control.assign_team",
                !selectedTeamPlayerName.isEmpty(), this::sendTeamAssignment);
        this.addStewardButton(x, y + 282, STEWARD_BUTTON_W,
                "screen.formula_mc.race_control.clear_team",
                !selectedTeamPlayerName.isEmpty(), this::clearTeamAssignment);
    }

    /**
     * Adds a header button that opens or closes the list and, when this dropdown is the open one,
     * up to DROPDOWN_VISIBLE_ROWS row buttons starting at its saved scroll offset. The header is
     * disabled when there are no values.
     */
    private void addDropdown(String id, int x, int y, int width, Component selectedText,
                             List<String> values, Function<String, Component> label, Consumer<String> onSelect) {
        boolean active = !values.isEmpty();
        Button selectedButton = Button.m_253074_(dropdownLabel(id, selectedText), ignored -> {
                    // Clicking the header of the open list closes it; clicking another header
                    // closes any other list and opens this one.
                    this.openDropdown = id.equals(this.openDropdown) ? "" : id;
                    this.rebuild();
                })
                .m_252987_(x, y, width, BUTTON_H)
                .m_253136_();
        selectedButton.f_93623_ = active;
        this.m_142416_(selectedButton);

        if (!id.equals(openDropdown)) {
            return;
        }

        // Clamps the saved scroll to the current list size before indexing: with 12 values, 8 rows
        // are shown and maxScroll is 4, so a saved offset of 6 becomes 4 and rows 4 to 11 are
        // shown.
        int visibleRows = Math.min(DROPDOWN_VISIBLE_ROWS, values.size());
        int maxScroll = Math.max(0, values.size() - visibleRows);
        setDropdownScroll(id, Math.min(getDropdownScroll(id), maxScroll));
        int scroll = getDropdownScroll(id);
        for (int i = 0; i < visibleRows; i++) {
            // scroll + i is at most maxScroll + visibleRows - 1 = values.size() - 1, so this index
            // stays inside the list.
            String value = values.get(scroll + i);
            Component rowText = value.equals(currentDropdownValue(id))
                    ? Component.m_237113_("> ").m_7220_(label.apply(value))
                    : label.apply(value);
            // Choosing a row stores the value through the caller's consumer, closes the list and
            // rebuilds so that the header and markers show the new choice.
            this.m_142416_(Button.m_253074_(rowText, ignored -> {
                        onSelect.accept(value);
                        openDropdown = "";
                        rebuild();
                    })
                    .m_252987_(x, y + 20 + 4 + i * 18, width, 18)
                    .m_253136_());
        }
    }

    private Component dropdownLabel(String id, Component selectedText) {
        // "v " marks an open list and "> " a closed one.
        return Component.m_237113_(id.equals(openDropdown) ? "v " : "> ").m_7220_(selectedText);
    }

    private void setMode(String newModeKey) {
        modeKey = newModeKey;
        // The restart flag is sent as true only when qualification is chosen; the other modes send
        // false.
        sendUpdate(RaceSession.Mode.QUALIFICATION.key().equals(newModeKey));
        rebuild();
    }

    private void setWeather(String newWeatherKey) {
        weatherKey = newWeatherKey;
        sendUpdate(false);
        rebuild();
    }

    private void setQualificationStage(String newQualificationStageKey) {
        // A stage only means something in qualification, so the mode is forced to qualification
        // and the stage is restarted.
        modeKey = RaceSession.Mode.QUALIFICATION.key();
        qualificationStageKey = newQualificationStageKey;
        sendUpdate(true);
        rebuild();
    }

    private void setFlag(String newFlagKey) {
        flagKey = newFlagKey;
        sendUpdate(false);
        rebuild();
    }

    /**
     * Always sends the full set of settings; the server side receives the mode, laps, stage,
     * weather and flag together with the restart flag.
     */
    private void sendUpdate(boolean restartQualificationStage) {
        ModNetwork.CHANNEL.sendToServer(new ServerboundRaceControlUpdatePacket(
                modeKey, raceLaps, qualificationStageKey, restartQualificationStage, weatherKey, flagKey));
    }

    /**
     * Sends the start request with no settings attached, then calls m_7379_.
     */
    private void startRace() {
        ModNetwork.CHANNEL.sendToServer(new ServerboundRaceStartPacket());
        this.m_7379_();
    }

    private void sendStewardAction(String actionKey) {
        // Checks the selection again at click time so that the name sent is still in the
        // assigned-driver list; the packet is not sent when that list is empty.
        ensureSelectedDriver();
        if (selectedDriverName.isEmpty()) {
            return;
        }
        ModNetwork.CHANNEL.sendToServer(new ServerboundStewardActionPacket(selectedDriverName, actionKey));
    }

    private void syncFieldsFromClientState() {
        modeKey = ClientRaceControlState.modeKey();
        raceLaps = ClientRaceControlState.raceLaps();
        qualificationStageKey = ClientRaceControlState.qualificationStageKey();
        weatherKey = ClientRaceControlState.weatherKey();
        flagKey = ClientRaceControlState.flagKey();
        ensureSelectedDriver();
        ensureTeamSelection();
    }

    /**
     * Keeps selectedDriverName inside the assigned list: it becomes the first name when it is
     * empty or missing, and becomes empty when the list is empty. An open driver list is then
     * closed because it would have no rows.
     */
    private void ensureSelectedDriver() {
        List<String> names = assignedDriverNames();
        if (names.isEmpty()) {
            selectedDriverName = "";
            if (DROPDOWN_STEWARD_DRIVER.equals(openDropdown)) {
                openDropdown = "";
            }
            return;
        }
        if (selectedDriverName.isEmpty() || !names.contains(selectedDriverName)) {
            selectedDriverName = names.get(0);
        }
    }

    /**
     * Same rule for the team-panel player against online players, and it also resets an unknown
     * team key to RED_BULL so that the team label and assignment always use a real team.
     */
    private void ensureTeamSelection() {
        List<String> names = onlinePlayerNames();
        if (names.isEmpty()) {
            selectedTeamPlayerName = "";
            if (DROPDOWN_TEAM_PLAYER.equals(openDropdown)) {
                openDropdown = "";
            }
        } else if (selectedTeamPlayerName.isEmpty() || !names.contains(selectedTeamPlayerName)) {
            selectedTeamPlayerName = names.get(0);
        }
        if (RaceSession.Team.byKey(selectedTeamKey) == null) {
            selectedTeamKey = RaceSession.Team.RED_BULL.key();
        }
    }

    /**
     * Sends the chosen team key for the chosen player, checking the player selection first just as
     * steward actions do.
     */
    private void sendTeamAssignment() {
        ensureTeamSelection();
        if (selectedTeamPlayerName.isEmpty()) {
            return;
        }
        ModNetwork.CHANNEL.sendToServer(new ServerboundDriverTeamPacket(selectedTeamPlayerName, selectedTeamKey));
    }

    private void clearTeamAssignment() {
        ensureTeamSelection();
        if (selectedTeamPlayerName.isEmpty()) {
            return;
        }
        // An empty team key is sent to remove the player's team assignment.
        ModNetwork.CHANNEL.sendToServer(new ServerboundDriverTeamPacket(selectedTeamPlayerName, ""));
    }

    private static List<String> onlinePlayerNames() {
        return ClientDriverRosterState.onlinePlayerNames();
    }

    private static List<String> assignedDriverNames() {
        return ClientDriverRosterState.assignedDriverNames();
    }

    /**
     * Shows "name - team" for players who have a team key, and the plain name when the roster
     * returns an empty key.
     */
    private Component playerTeamLabel(String playerName) {
        String teamKey = ClientDriverRosterState.teamKeyFor(playerName);
        if (teamKey.isEmpty()) {
            return Component.m_237113_(playerName);
        }
        return Component.m_237113_(playerName + " - ").m_7220_(teamLabel(teamKey));
    }

    /**
     * Keys with no matching team show the no-team text instead of failing.
     */
    private Component teamLabel(String teamKey) {
        RaceSession.Team team = RaceSession.Team.byKey(teamKey);
        return team == null
                ? Component.m_237115_("screen.formula_mc.race_control.no_team")
                : Component.m_237115_(team.translationKey());
    }

    /**
     * Lists every team in the declaration order of RaceSession.Team, which is the row order of the
     * team dropdown.
     */
    private static List<String> teamKeys() {
        return Arrays.stream(RaceSession.Team.values())
                .map(RaceSession.Team::key)
                .toList();
    }

    /**
     * Value to mark with "> " in an open list; unknown ids give the empty string, so no row is
     * marked.
     */
    private String currentDropdownValue(String id) {
        return switch (id) {
            case DROPDOWN_STEWARD_DRIVER -> selectedDriverName;
            case DROPDOWN_TEAM_PLAYER -> selectedTeamPlayerName;
            case DROPDOWN_TEAM -> selectedTeamKey;
            default -> "";
        };
    }

    private int getDropdownScroll(String id) {
        return switch (id) {
            case DROPDOWN_STEWARD_DRIVER -> stewardDriverScroll;
            case DROPDOWN_TEAM_PLAYER -> teamPlayerScroll;
            case DROPDOWN_TEAM -> teamScroll;
            default -> 0;
        };
    }

    /**
     * Negative offsets are stored as 0; unknown ids are ignored.
     */
    private void setDropdownScroll(String id, int value) {
        int clamped = Math.max(0, value);
        switch (id) {
            case DROPDOWN_STEWARD_DRIVER -> stewardDriverScroll = clamped;
            case DROPDOWN_TEAM_PLAYER -> teamPlayerScroll = clamped;
            case DROPDOWN_TEAM -> teamScroll = clamped;
            default -> {
            }
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Handles the wheel only while a list is open and longer than eight rows; otherwise the
        // event goes to the base class.
        if (!openDropdown.isEmpty()) {
            List<String> values = dropdownValues(openDropdown);
            // Uses the fixed eight rows rather than the shown row count, so a list of 5 gives
            // maxScroll 0 and the wheel is not used here.
            int maxScroll = Math.max(0, values.size() - DROPDOWN_VISIBLE_ROWS);
            if (maxScroll > 0) {
                // A negative delta moves down one row and any other delta moves up one row; the
                // result is clamped to 0..maxScroll, so with 12 values the offset stays between 0
                // and 4.
                int next = getDropdownScroll(openDropdown) + (delta < 0.0D ? 1 : -1);
                setDropdownScroll(openDropdown, Math.max(0, Math.min(maxScroll, next)));
                rebuild();
                return true;
            }
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Reads the list again from the roster state, matching what the widget build uses for the same
     * dropdown.
     */
    private List<String> dropdownValues(String id) {
        return switch (id) {
            case DROPDOWN_STEWARD_DRIVER -> assignedDriverNames();
            case DROPDOWN_TEAM_PLAYER -> onlinePlayerNames();
            case DROPDOWN_TEAM -> teamKeys();
            default -> List.of();
        };
    }

    /**
     * Removes every widget with m_169413_ and builds all of them again from the current fields; a
     * request made while this is running is dropped by the rebuilding flag.
     */
    private void rebuild() {
        if (this.rebuilding) {
            return;
        }
        this.rebuilding = true;
        this.m_169413_();
        this.m_7856_();
        this.rebuilding = false;
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Draws in layers: the backdrop, a translucent shadow offset by 4 and 5 pixels, the panel,
        // a 4-pixel red top strip and a divider under the title, then the labels and finally the
        // widgets through the base class.
        this.m_280273_(guiGraphics);
        int x = (this.f_96543_ - PANEL_W) / 2;
        int y = (this.f_96544_ - PANEL_H) / 2;
        guiGraphics.m_280509_(x + 4, y + 5, x + PANEL_W + 4, y + PANEL_H + 5, 0x78000000);
        guiGraphics.m_280509_(x, y, x + PANEL_W, y + PANEL_H, PANEL);
        guiGraphics.m_280509_(x, y, x + PANEL_W, y + 4, RED);
        guiGraphics.m_280509_(x + 10, y + 35, x + PANEL_W - 10, y + 36, 0x35FFFFFF);
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, y + 10, WHITE);

        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("screen.formula_mc.race_control.mode"),
                x + 26, y + 37, MUTED, false);
        // Labels are coloured by mode: the stage label is yellow only in qualification and the
        // laps label is cyan only in race mode, otherwise both are muted.
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("screen.formula_mc.race_control.qualification_stage"),
                x + 26, y + 80, RaceSession.Mode.QUALIFICATION.key().equals(modeKey) ? YELLOW : MUTED, false);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237110_("screen.formula_mc.race_control.race_laps", raceLaps),
                x + 26, y + 123, RaceSession.Mode.RACE.key().equals(modeKey) ? CYAN : MUTED, false);
        guiGraphics.m_280614_(this.f_96547_,
                Component.m_237110_("screen.formula_mc.race_control.qual_laps", RaceSession.QUALIFICATION_LAPS),
                x + 190, y + 123, YELLOW, false);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("screen.formula_mc.race_control.weather"),
                x + 26, y + 166, MUTED, false);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("screen.formula_mc.race_control.flags"),
                x + 26, y + 209, MUTED, false);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("screen.formula_mc.race_control.permission_hint"),
                x + 26, y + 284, GREEN, false);
        int stewardX = x + 365;
        // Vertical divider between the settings column and the side panel, which begins 20 pixels
        // to its right at x + 365.
        guiGraphics.m_280509_(x + 345, y + 35, x + 346, y + PANEL_H - 24, 0x35FFFFFF);
        guiGraphics.m_280614_(this.f_96547_,
                Component.m_237115_(PANEL_TEAMS.equals(sidePanel)
                        ? "screen.formula_mc.race_control.team_assignment"
                        : "screen.formula_mc.race_control.driver"),
                stewardX, y + 60, YELLOW, false);
        // The team heading sits above the team selector at y + 176 and is drawn only on the teams
        // panel.
        if (PANEL_TEAMS.equals(sidePanel)) {
            guiGraphics.m_280614_(this.f_96547_,
                    Component.m_237115_("screen.formula_mc.race_control.team"),
                    stewardX, y + 162, YELLOW, false);
        }
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
