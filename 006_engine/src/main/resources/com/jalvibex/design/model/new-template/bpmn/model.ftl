{
  "resourceId": "canvas",
  "stencil": {"id": "BPMNDiagram"},
  "bounds": {"upperLeft": {"x": 0, "y": 0}, "lowerRight": {"x": 1485, "y": 700}},
  "properties": {"process_id": "${model.key?json_string}", "isexecutable": true},
  "childShapes": []
}
