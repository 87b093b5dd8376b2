{
  "resourceId": "canvas",
  "stencil": {"id": "BPMNDiagram"},
  "bounds": {"upperLeft": {"x": 0, "y": 0}, "lowerRight": {"x": 1485, "y": 700}},
  "properties": {"process_id": "${model.key?json_string}", "isexecutable": true},
  "childShapes": [
    {
      "resourceId": "startnoneevent1",
      "stencil": {"id": "StartNoneEvent"},
      "bounds": {"upperLeft": {"x": 100, "y": 163}, "lowerRight": {"x": 130, "y": 193}},
      "properties": {"overrideid": "startnoneevent1"},
      "childShapes": [],
      "outgoing": []
    }
  ]
}
