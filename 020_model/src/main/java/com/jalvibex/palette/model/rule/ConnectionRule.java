package com.jalvibex.palette.model.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * An edge with this role may connect a stencil of role "from" to one of any role in "to". The
 * connects list stays null until the first add.
 */
public class ConnectionRule extends BaseRule {

    protected List<Connect> connects;

    public List<Connect> getConnects() {
        return connects;
    }

    public void addConnect(Connect connect) {
        if (connects == null) {
            connects = new ArrayList<>();
        }
        connects.add(connect);
    }

    public void setConnects(List<Connect> connects) {
        this.connects = connects;
    }

    public static class Connect {
        protected String from;
        protected Set<String> to;

        public String getFrom() {
            return from;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public Set<String> getTo() {
            return to;
        }

        public void setTo(Set<String> to) {
            this.to = to;
        }
    }
}
