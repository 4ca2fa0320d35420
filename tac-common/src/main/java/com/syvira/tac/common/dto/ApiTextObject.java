package com.syvira.tac.common.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class ApiTextObject implements ApiRequestObj {
    String text;
    List<ApiRequestObj> textObj;
    public ApiTextObject(String text) {
        this.text = text;
        this.textObj = new ArrayList<>();
    }
    public ApiTextObject(String text, List<ApiRequestObj> textObj) {
        this.text = text;
        this.textObj = textObj;
    }
    public void addText(ApiRequestObj obj) {
        textObj.add(obj);
    }
}
