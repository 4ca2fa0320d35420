/*
 * Names the ways a value can be assigned to a variable, each carrying a fixed integer code from 0
 * to 4.
 */
package com.syvira.tac.common.enums;

public enum VariableAssignment {
        REPLACE(0), ADD(1), APPEND(2), APPEND_MULTIPLE_EXISTING(3), APPEND_MULTIPLE_NEW(4);
        private int assignmentType;

        VariableAssignment(final int assignmentType) {
            this.assignmentType = assignmentType;
        }

        public int getAssignmentType() {
            return assignmentType;
        }
}
