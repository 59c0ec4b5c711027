/*
 * Holds one Agenda and one AgendaDetail together so they can be passed around as a single value.
 * Each field is null until its setter is called.
 */
package tw.com.ralvavel.its.android.eventlite.domain;

/**
 * 整合議程與子議程資料
 */
public class AgendaInfo {
    private Agenda agenda;
    private AgendaDetail agendaDetail;

    public Agenda getAgenda() {
        return agenda;
    }

    public void setAgenda(Agenda agenda) {
        this.agenda = agenda;
    }

    public AgendaDetail getAgendaDetail() {
        return agendaDetail;
    }

    public void setAgendaDetail(AgendaDetail agendaDetail) {
        this.agendaDetail = agendaDetail;
    }
}
